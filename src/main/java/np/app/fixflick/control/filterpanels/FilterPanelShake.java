package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartShake;

/**
 * Stabilisation panel: correction strength, smoothing over frames and adaptive crop. The filter
 * works from the camera motion found by the video analysis, which it starts when needed.
 */
public class FilterPanelShake extends FilterPanelBase {

	@FXML public HBox fxHbShakeStrength;
	@FXML public HBox fxHbShakeSmooth;
	@FXML public CheckBox fxShakeChkAdaptive;

	private SliderWithTextField sldtxtStrength;
	private SliderWithTextField sldtxtSmooth;

	@Override
	public void enableSubControls() {
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job job) {
		return job.getJobParts().getShake().enabledProperty();
	}

	@Override
	protected Control[] getFilterControls() {
		return new Control[]{sldtxtStrength.fxSlider, sldtxtSmooth.fxSlider, fxShakeChkAdaptive};
	}

	@Override
	public JobPartShake getJobPart() {
		return jobParts.getShake();
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpShake";
	}

	@Override
	protected void initControls() {
		// Strength is the largest correction as a fraction of the frame, 0 to 1.
		sldtxtStrength=SliderWithTextField.create(0.01, 0.01, 0, 1, 0.1, 0, true, false, false, 2);
		// Double-clicking resets the strength to 0.1: at most a tenth of the frame, so 192 px on a
		// 1920-wide frame.
		sldtxtStrength.setDoubleClickDefaultValue(0.1);
		sldtxtStrength.setTextOffsetValue(0.0);
		fxHbShakeStrength.getChildren().add(sldtxtStrength.fxRoot);
		HBox.setHgrow(sldtxtStrength.fxRoot, Priority.ALWAYS);

		// Number of frames the crop is smoothed over.
		sldtxtSmooth=SliderWithTextField.create(1, 1, 1, 100, 30, 0, true, false, true, 0);
		// Double-clicking resets it to 30 frames, which is one second at 30 fps.
		sldtxtSmooth.setDoubleClickDefaultValue(30);
		sldtxtSmooth.setTextOffsetValue(0.0);
		fxHbShakeSmooth.getChildren().add(sldtxtSmooth.fxRoot);
		HBox.setHgrow(sldtxtSmooth.fxRoot, Priority.ALWAYS);
	}

	@Override
	protected void updateJobFromUi() {
		JobPartShake jp=getJobPart();
		// The strength slider is stored as the part's sensitivity.
		jp.setSensitivity(sldtxtStrength.dblVal());
		jp.setSmoothNrFrames(sldtxtSmooth.intVal());
		jp.setAdaptiveCrop(fxShakeChkAdaptive.isSelected());
		// The camera motion comes from the analysis; it runs once, when the fix is on.
		if (isFilterEnabled()) parent.analyzeVideo(false, false);
	}

	@Override
	protected void updateUiFromJob() {
		JobPartShake jp=getJobPart();
		sldtxtStrength.set(jp.getSensitivity());
		sldtxtSmooth.set(jp.getSmoothNrFrames());
		// The job part is the only source of the adaptive box's state, and it is set here on every
		// update.
		fxShakeChkAdaptive.setSelected(jp.isAdaptiveCrop());
	}

}
