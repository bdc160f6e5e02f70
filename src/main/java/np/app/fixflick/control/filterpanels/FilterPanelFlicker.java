/*
 * Binds the deflicker job part to two integer sliders, the window and the threshold.
 * updateUiFromJob copies the part's values into the sliders; updateJobFromUi writes them back and,
 * while the filter is on, asks the parent to run the video analysis. getFilterControls gives the
 * base class the two sliders.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartFlicker;

/**
 * Deflicker panel: the number of frames the brightness is evened over and the threshold above
 * which a change counts as flicker.
 */
public class FilterPanelFlicker extends FilterPanelBase {

	@FXML public HBox fxHbFlickerWindow;
	@FXML public HBox fxHbFlickerThreshold;

	private SliderWithTextField sldtxtWindow;
	private SliderWithTextField sldtxtThreshold;

	@Override
	public void enableSubControls() {
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job job) {
		// Reads the flag from the job passed in, not from the panel's current jobParts.
		return job.getJobParts().getFlicker().enabledProperty();
	}

	@Override
	protected Control[] getFilterControls() {
		// Only the sliders are listed; their text fields are not.
		return new Control[]{sldtxtWindow.fxSlider, sldtxtThreshold.fxSlider};
	}

	@Override
	public JobPartFlicker getJobPart() {
		return jobParts.getFlicker();
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpFlicker";
	}

	@Override
	protected void initControls() {
		// A double-click resets the window to 3 frames.
		sldtxtWindow=SliderWithTextField.create(1, 1, 1, 15, 3, 0, true, false, true, 0);
		sldtxtWindow.setDoubleClickDefaultValue(3);
		sldtxtWindow.setTextOffsetValue(0.0);
		fxHbFlickerWindow.getChildren().add(sldtxtWindow.fxRoot);
		HBox.setHgrow(sldtxtWindow.fxRoot, Priority.ALWAYS);

		// A double-click resets the threshold to 35.
		sldtxtThreshold=SliderWithTextField.create(1, 1, 1, 100, 35, 0, true, false, true, 0);
		sldtxtThreshold.setDoubleClickDefaultValue(35);
		sldtxtThreshold.setTextOffsetValue(0.0);
		fxHbFlickerThreshold.getChildren().add(sldtxtThreshold.fxRoot);
		HBox.setHgrow(sldtxtThreshold.fxRoot, Priority.ALWAYS);
	}

	@Override
	protected void updateJobFromUi() {
		JobPartFlicker jp=getJobPart();
		// Both values are stored as ints through intVal.
		jp.setWindow(sldtxtWindow.intVal());
		jp.setThreshold(sldtxtThreshold.intVal());
		// Runs the analysis if the deflicker needs one and it has not run yet.
		if (isFilterEnabled()) parent.analyzeVideo(false, false);
	}

	@Override
	protected void updateUiFromJob() {
		JobPartFlicker jp=getJobPart();
		sldtxtWindow.set(jp.getWindow());
		sldtxtThreshold.set(jp.getThreshold());
	}

}
