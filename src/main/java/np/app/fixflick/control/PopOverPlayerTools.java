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
import org.op.video.processor.Image2Process;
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
		chooser.setInitialFileName(new File(player.getJob().getInputFile().getFileName()).getName()
				+ "-" + player.getShowingFrameIndex() + ".png");
		File file = chooser.showSaveDialog(FxApp.getApp().getMainStage());
		if (file == null)
			return;
		final Image2Process i2p = player.getCurrentImage();
		FxTools.runInWorker(() -> {
			try {
				new ImageFilterer(player.getJob().getFilters(false)).filter(i2p);
				CvTools.saveImg(i2p.getMat(), file);
				if (!file.exists())
					throw new Exception(file.getAbsolutePath());
			} catch (Exception e) {
				JavaApplication.log(e);
				FxTools.runInFx(() -> FxDialogs.warn(FxApp.getApp().getMainStage(), JavaApplication.getLabel("saveframe"), e.getMessage()));
			} finally {
				CvTools.release(i2p.getMat());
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
