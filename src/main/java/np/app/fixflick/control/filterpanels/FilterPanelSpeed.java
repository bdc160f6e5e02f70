/*
 * Binds the speed factor to the speed part of the current jobParts. The output frame rate lives in
 * the job's output settings instead. It is shown on every update but written only when no cut
 * section is selected. A label click loads the input frame rate into its slider.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartSpeed;

/**
 * Speed panel: playback speed factor and, for the whole job, the output frame rate.
 */
public class FilterPanelSpeed extends FilterPanelBase {

	@FXML public HBox fxHbSpeed;
	@FXML public Label fxSpeedLbl1;
	@FXML public Label fxSpeedLbl2;
	@FXML public Label fxSpeedLbl3;
	@FXML public HBox fxHboxFps;
	@FXML public Label fxSpeedLblResetFps;

	private SliderWithTextField sldtxtSpeed;
	private SliderWithTextField sldtxtFps;

	@Override
	public void enableSubControls() {
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job job) {
		return job.getJobParts().getSpeed().enabledProperty();
	}

	@Override
	protected Control[] getFilterControls() {
		return new Control[]{sldtxtSpeed.fxSlider, sldtxtFps.fxSlider};
	}

	@Override
	public JobPartSpeed getJobPart() {
		return jobParts.getSpeed();
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpSpeed";
	}

	@Override
	protected void initControls() {
		// 1 is normal speed, 2 twice as fast, 0.5 half as fast.
		sldtxtSpeed=SliderWithTextField.create(0.01, 0.01, 0.1, 10, 1, 0, true, false, false, 2);
		// A double-click resets the factor to 1.0.
		sldtxtSpeed.setDoubleClickDefaultValue(1.0);
		sldtxtSpeed.setTextOffsetValue(0.0);
		fxHbSpeed.getChildren().add(sldtxtSpeed.fxRoot);
		HBox.setHgrow(sldtxtSpeed.fxRoot, Priority.ALWAYS);

		// The frame rate slider has no double-click default; the reset label does that job.
		sldtxtFps=SliderWithTextField.create(0.01, 0.01, 1, 120, 25, 0, true, false, false, 2);
		sldtxtFps.setTextOffsetValue(0.0);
		fxHboxFps.getChildren().add(sldtxtFps.fxRoot);
		HBox.setHgrow(sldtxtFps.fxRoot, Priority.ALWAYS);
	}

	/**
	 * Sets the output frame rate back to the input's.
	 */
	@FXML public void fxHandleLblResetFps() {
		// jobModel is null until a job is set; the click then does nothing.
		if (jobModel!=null) {
			sldtxtFps.set(jobModel.getFps());
		}
	}

	@Override
	protected void updateJobFromUi() {
		getJobPart().setSpeed(sldtxtSpeed.dblVal());
		// The frame rate is the job's output setting, not a section's.
		if (getCutSection()==null) {
			// While a cut section is selected, the frame rate slider's value is not written.
			jobModel.getOutputSettings().setOutFps(sldtxtFps.dblVal());
		}
	}

	@Override
	protected void updateUiFromJob() {
		sldtxtSpeed.set(getJobPart().getSpeed());
		// Always the job's output rate, even while a section is shown.
		sldtxtFps.set(jobModel.getOutputSettings().getOutFps());
	}

}
