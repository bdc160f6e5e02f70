/*
 * Binds the rounded-corners job part to a decimal radius slider and a colour picker. Colours
 * change type at the boundary: the part takes an AWT colour, converted from the picker's JavaFX
 * colour on write and converted back on read. Each of updateJobFromUi and updateUiFromJob copies
 * both values in one direction.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.ColorPickerWithCustom;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartRoundedCorners;
import org.op.video.tools.FxCvTools;

/**
 * Rounded corners panel: corner radius (a fraction of the shorter side) and the colour outside the
 * corners.
 */
public class FilterPanelRoundedCorner extends FilterPanelBase {

	@FXML public HBox fxHbRadius;
	@FXML public HBox fxHbCornerColor;

	private SliderWithTextField sldtxtRadius;
	private ColorPickerWithCustom colorPicker;

	@Override
	public void enableSubControls() {
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job job) {
		return job.getJobParts().getRoundedCorners().enabledProperty();
	}

	@Override
	protected Control[] getFilterControls() {
		// The picker's inner ColorPicker is listed, not the wrapper.
		return new Control[]{sldtxtRadius.fxSlider, colorPicker.fxColorPicker};
	}

	@Override
	public JobPartRoundedCorners getJobPart() {
		return jobParts.getRoundedCorners();
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpRoundedCorner";
	}

	@Override
	protected void initControls() {
		sldtxtRadius=SliderWithTextField.create(0.01, 0.01, 0, 0.5, 0.1, 0, true, false, false, 2);
		// A double-click resets the radius to 0.1.
		sldtxtRadius.setDoubleClickDefaultValue(0.1);
		sldtxtRadius.setTextOffsetValue(0.0);
		fxHbRadius.getChildren().add(sldtxtRadius.fxRoot);
		HBox.setHgrow(sldtxtRadius.fxRoot, Priority.ALWAYS);

		// Unlike the slider, the picker puts itself into fxHbCornerColor.
		colorPicker=ColorPickerWithCustom.create(fxHbCornerColor);
	}

	@Override
	protected void updateJobFromUi() {
		JobPartRoundedCorners jp=getJobPart();
		jp.setRadius(sldtxtRadius.dblVal());
		// FxTools converts JavaFX to AWT for the part; updateUiFromJob uses FxCvTools for the way
		// back.
		jp.setColor(FxTools.getAwtColorFromFx(colorPicker.fxColorPicker.getValue()));
	}

	@Override
	protected void updateUiFromJob() {
		JobPartRoundedCorners jp=getJobPart();
		sldtxtRadius.set(jp.getRadius());
		colorPicker.fxColorPicker.setValue(FxCvTools.getFxColorFromAwt(jp.getColor()));
	}

}
