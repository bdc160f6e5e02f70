/*
 * Offers two buttons that render a preview video of 3 or 10 seconds, starting at the frame the
 * player shows now. There are no filter controls and no model sync, so those methods are empty.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Control;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.control.PreviewRenderer;

import org.op.video.job.Job;
import org.op.video.player.VideoPlayerC;

public class OutPanelVideoPreview extends OutPanelBase {

	@FXML
	public Button fxBtnPrerender3;
	@FXML
	public Button fxBtnPrerender10;

	@FXML
	public void fxHandleBtnPrerender10() {
		prerender(10000);
	}

	@FXML
	public void fxHandleBtnPrerender3() {
		prerender(3000);
	}

	@Override
	protected void enableControls() {
	}

	@Override
	protected Control[] getFilterControls() {
		return new Control[] {};
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpVideoPreview";
	}

	@Override
	protected void initControls() {

	}

	/**
	 * The duration is in milliseconds; with the speed filter enabled it is multiplied by the speed
	 * factor and truncated back to an int by the compound assignment, so 3000 at speed 1.5 gives
	 * 4500.
	 */
	private void prerender(final int durationms) {
		PreviewRenderer renderer = new PreviewRenderer();
		Job job = getJobModel();
		int previewTime = durationms;
		// scale the preview duration by the speed filter factor
		if (job.getJobParts().getSpeed().isEnabled()) {
			double speed = job.getJobParts().getSpeed().getSpeed();
			previewTime *= speed;
		}

		// The start frame comes from the player singleton, and the main stage's scene is cast to
		// RootScene for the renderer.
		int startFrame = VideoPlayerC.getInstance().getShowFrameIndex();
		renderer.renderPreviewVideo(getJobModel(), (RootScene) FxApp.getApp().getMainStage().getScene(), startFrame, previewTime);
	}

	@Override
	protected void updateJobFromUi() {

	}

	@Override
	protected void updateUiFromJob() {

	}

}
