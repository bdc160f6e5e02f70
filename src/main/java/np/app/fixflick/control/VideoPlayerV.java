/*
 * Controller for the editor's player, built on VideoPlayerBase and the shared engine vpc. Setting
 * a job makes this view the engine's UI and shows frame 0. Pane resizes refit the picture at once,
 * then after a pause hand the view to the engine again, but only while it still owns it. The sound
 * button mirrors the engine's mute and audio state. Shown frames are reported to the optional
 * VideoEditor.
 */
package np.app.fixflick.control;

import javafx.animation.PauseTransition;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.app.AppFace;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartRotate;

/**
 * The editor's player (FXML "VideoPlayerV"): the frame, a position slider, play/pause, sound on/off,
 * the frame time and the tools popover.
 */
public class VideoPlayerV extends VideoPlayerBase {

	/**
	 * Stay null until assigned; while null, updateSoundButton leaves the button's image as it is
	 * and only changes its text.
	 */
	public static Image IMG_SOUND_ON = null;
	public static Image IMG_SOUND_OFF = null;

	@FXML public Pane fxPaneVideo;
	@FXML public Button fxBtnSound;
	@FXML public Button fxBtnTools;

	private VideoEditor videoEditor = null;

	/**
	 * Debounce for resizing: each size change restarts it, so onFinished runs once, 400 ms after
	 * the last change.
	 */
	private final PauseTransition resized = new PauseTransition(Duration.millis(400));

	@FXML
	public void fxHandleBtnSound() {
		// Mute is a setting of the shared engine, so it carries over to whichever view uses the
		// engine next.
		vpc.setMuted(!vpc.isMuted());
		updateSoundButton();
	}

	@FXML
	public void fxHandleBtnTools() {
		// A fresh popover and controller are loaded on every click; the controller gets this
		// player before the popover is shown.
		FxRootControl<PopOverPlayerTools> rc = FxTools.load(AppFace.get().getFxml("PopOverPlayerTools"));
		rc.controller.setPlayer(this);
		new PopOverCreator().createPopOver(fxBtnTools, (javafx.scene.Node) rc.root, rc.controller);
	}

	/**
	 * Width to height of the picture as exported: a quarter turn swaps the sides.
	 */
	public float getAspectRatio() {
		if (job == null)
			return 1;
		// Example: 1920x1080 gives 1.778; with an enabled 90-degree rotation it becomes 0.5625.
		double ar = job.getOriginalAspectRatio();
		JobPartRotate rot = job.getJobParts().getRotateCrop();
		if (rot.isEnabled() && rot.is90())
			ar = 1 / ar;
		return (float) ar;
	}

	public VideoEditor getVideoEditor() {
		return videoEditor;
	}

	@Override
	protected void handleFrameShown(int frameIndex) {
		// Null until setVideoEditor is called; frames are then shown without editor updates.
		if (videoEditor != null) {
			videoEditor.updateExportOor();
			videoEditor.hideLoaderImage();
		}
	}

	@FXML
	public void initialize() {
		initPlayerControls();
		// The picture follows the size of its pane; the pane may shrink below the picture.
		ChangeListener<Number> sizer = new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// In JavaFX a fit size of 0 means no fitting at all, so the minimum of 1 keeps a
				// zero-sized pane from showing the picture at full size.
				fxImgVideo.setFitWidth(Math.max(1, fxPaneVideo.getWidth()));
				fxImgVideo.setFitHeight(Math.max(1, fxPaneVideo.getHeight()));
				resized.playFromStart();
			}
		};
		// Once the size has settled, the engine decodes at the new width if it changed.
		resized.setOnFinished(e -> {
			// Without the ownership check, resizing a hidden editor would take the engine away
			// from another player.
			if (job != null && vpc.getUi() == this)
				vpc.setUi(this);
		});
		fxPaneVideo.widthProperty().addListener(sizer);
		fxPaneVideo.heightProperty().addListener(sizer);
		fxPaneVideo.setMinSize(0, 0);
		updateSoundButton();
	}

	public void resume() {
		if (job == null)
			return;
		// The view takes the engine back before resuming, because another player may have used it
		// meanwhile.
		vpc.setUi(this);
		vpc.resume();
		updateSoundButton();
	}

	@Override
	public void setJob(Job job) {
		super.setJob(job);
		// Unlike resume, this takes the engine and rewinds to frame 0 without checking for a job.
		vpc.setUi(this);
		vpc.setShowFrameIndex(this, 0, false);
		updateSoundButton();
	}

	public void setVideoEditor(VideoEditor videoEditor) {
		this.videoEditor = videoEditor;
	}

	public void stop() {
		// A view that has lost the engine must not stop another player's playback.
		if (vpc.getUi() == this)
			vpc.stop();
	}

	private void updateSoundButton() {
		FxTools.runInFx(() -> {
			if (fxBtnSound == null)
				return;
			// Disabled with no job or when the engine reports no audio.
			fxBtnSound.setDisable(job == null || !vpc.hasAudio());
			Image img = vpc.isMuted() ? IMG_SOUND_OFF : IMG_SOUND_ON;
			if (img != null)
				FxTools.setButtonImage(fxBtnSound, img);
			fxBtnSound.setText(JavaApplication.getLabel(vpc.isMuted() ? "soundoff" : "soundon"));
		});
	}

}
