/*
 * Binds the sharpen job part's strength to one decimal slider: updateUiFromJob reads it with
 * getStrength, and updateJobFromUi writes it with dblVal.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartSharpen;

/**
 * Sharpen panel: one strength slider.
 */
public class FilterPanelSharpness extends FilterPanelBase {

	@FXML public HBox fxHbSharpness;

	private SliderWithTextField sldtxtStrength;

	@Override
	public void enableSubControls() {
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job job) {
		// Reads the flag from the job passed in, not from the current jobParts.
		return job.getJobParts().getSharpen().enabledProperty();
	}

	@Override
	protected Control[] getFilterControls() {
		return new Control[]{sldtxtStrength.fxSlider};
	}

	@Override
	public JobPartSharpen getJobPart() {
		return jobParts.getSharpen();
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpSharpness";
	}

	@Override
	protected void initControls() {
		sldtxtStrength=SliderWithTextField.create(0.01, 0.01, 0, 3, 0.4, 0, true, false, false, 2);
		// A double-click resets the strength to 0.4.
		sldtxtStrength.setDoubleClickDefaultValue(0.4);
		sldtxtStrength.setTextOffsetValue(0.0);
		fxHbSharpness.getChildren().add(sldtxtStrength.fxRoot);
		HBox.setHgrow(sldtxtStrength.fxRoot, Priority.ALWAYS);
	}

	@Override
	protected void updateJobFromUi() {
		// The value is written on each call; no analysis is started for sharpening.
		getJobPart().setStrength(sldtxtStrength.dblVal());
	}

	@Override
	protected void updateUiFromJob() {
		sldtxtStrength.set(getJobPart().getStrength());
	}

}
