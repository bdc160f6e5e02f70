/*
 * Edits the noise-filter strength of a job with a single slider-with-text-field placed in
 * fxHbNoise. updateJobFromUi copies the slider value into the noise job part, and updateUiFromJob
 * copies it back. The slider is the only filter control, and there are no sub-controls to enable.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartNoise;

public class FilterPanelNoise extends FilterPanelBase {

	@FXML public HBox fxHbNoise;

	private SliderWithTextField sldtxtStrength;




	@Override
	public void enableSubControls() {
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job job) {
		return job.getJobParts().getNoise().enabledProperty();
	}

	@Override
	protected Control[] getFilterControls() {
		return new Control[]{sldtxtStrength.fxSlider};
	}

	@Override
	public JobPartNoise getJobPart() {
		return jobParts.getNoise();
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpNoise";
	}

	@Override
	protected void initControls() {
		// The slider's root is added to fxHbNoise and set to grow to the box's full width.
		sldtxtStrength=SliderWithTextField.create(1, 1, 1, 10, 3, 0, true, false, true, 0);
		sldtxtStrength.setTextOffsetValue(0.0);
		fxHbNoise.getChildren().add(sldtxtStrength.fxRoot );
		HBox.setHgrow(sldtxtStrength.fxRoot, Priority.ALWAYS);
	}

	@Override
	protected void updateJobFromUi() {
		JobPartNoise jp=getJobPart();
		// The slider value is stored as it is, with no rounding in this panel.
		jp.setStrength(sldtxtStrength.fxSlider.getValue());
	}

	@Override
	protected void updateUiFromJob() {
		JobPartNoise jp=getJobPart();
		sldtxtStrength.fxSlider.setValue(jp.getStrength());
	}

}
