/*
 * Saves the frame shown in the player as a still image. The save button closes all popovers and
 * asks for a PNG or JPG target named after the input file and frame index. saveFrame then decodes
 * that frame again in a worker, applies the job's filters and writes the file. Failures are logged
 * and shown as a warning on the FX thread.
 */
package np.app.fixflick.control;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;

import np.app.fixflick.FxApp;

import org.controlsfx.control.PopOver;
import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderBase;
import org.op.video.processor.image.ImageFilterer;

/**
 * Player tools popover (FXML "PopOverPlayerTools"): saves the frame shown in the player, with the
 * job's filters, as an image file.
 */
public class PopOverPlayerTools extends AnchorPane implements IPopOverCloseable {

	public static Image IMG_SAVEFRAME = null;

	@FXML public Button fxBtnSaveFrame;
	@FXML public Button fxBtnClose;

	private VideoPlayerBase player = null;

	@Override
	public void closePopOver() {
	}

	@FXML
	public void fxHandleBtnSaveFrame() {
		if (player == null || player.getJob() == null)
			return;
		PopOverCreator.closeAllPops();
		FileChooser chooser = new FileChooser();
		chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("PNG", "*.png"),
				new FileChooser.ExtensionFilter("JPG", "*.jpg"));
		// For example, input clip.mp4 at frame 120 gives clip.mp4-120.png.
		chooser.setInitialFileName(new File(player.getJob().getInputFile().getFileName()).getName()
				+ "-" + player.getShowingFrameIndex() + ".png");
		File file = chooser.showSaveDialog(FxApp.getApp().getMainStage());
		if (file != null)
			saveFrame(file);
	}

	/**
	 * Writes the frame shown, decoded at the video's size and with the job's filters, to the file
	 * (PNG or JPG by its extension).
	 */
	void saveFrame(final File file) {
		// These are read before the worker starts, so the frame saved is the one shown when saving
		// began.
		final Job job = player.getJob();
		final int index = player.getShowingFrameIndex();
		final Image2Process shown = player.getCurrentImage();
		FxTools.runInWorker(() -> {
			// A one-element array lets the reader's callback hand the frame out of the anonymous
			// class.
			final Image2Process[] frame = { null };
			new QpVideoFramesReaderBase() {
				@Override
				protected boolean handleFrame(Image2Process f) {
					frame[0] = f;
					return false;
				}
			}.readFrames(job, null, index, index + 1, QpVideoFramesReaderBase.getDecodeSize(job, 0));
			// If decoding yields no frame, the image the player showed is used instead.
			final Image2Process i2p = frame[0] != null ? frame[0] : shown;
			if (i2p == null)
				return;
			try {
				new ImageFilterer(job.getFilters(true)).filter(i2p);
				CvTools.saveImg(i2p.getMat(), file);
				// A file missing after the save counts as a failure, with its path as the warning
				// text.
				if (!file.exists())
					throw new Exception(file.getAbsolutePath());
			} catch (Exception e) {
				JavaApplication.log(e);
				FxTools.runInFx(() -> FxDialogs.warn(FxApp.getApp().getMainStage(), JavaApplication.getLabel("saveframe"), e.getMessage()));
			} finally {
				// The saved Mat is always released; the shown one is released separately only when
				// it was not the one saved.
				CvTools.release(i2p.getMat());
				if (i2p != shown && shown != null)
					CvTools.release(shown.getMat());
			}
		});
	}

	@Override
	public PopOver.ArrowLocation getArrowLocation() {
		return PopOver.ArrowLocation.BOTTOM_CENTER;
	}

	@Override
	public Button getCancelButton() {
		return null;
	}

	@Override
	public Button getCloseButton() {
		return fxBtnClose;
	}

	@FXML
	public void initialize() {
		if (IMG_SAVEFRAME != null)
			FxTools.setButtonImage(fxBtnSaveFrame, IMG_SAVEFRAME);
	}

	@Override
	public boolean isNoArrow() {
		return false;
	}

	public void setPlayer(VideoPlayerBase player) {
		this.player = player;
	}

}
