/*
 * Binds the tilt-shift job part to a strength slider and the quality and zoom boxes. The band
 * itself is edited by TiltShiftControl, which reaches the panel's buttons, rows and image only
 * through the ITiltShiftControllable getters. setModel sizes the preview to the parent's
 * rotate/crop fit box and draws the band over a copy of the job's thumbnail. The update button
 * later redraws it over the frame the player shows.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import np.app.fixflick.control.TiltShiftControl;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartTiltShift;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.Image2Process;
import org.opencv.core.Size;

/**
 * Tilt-shift panel: blur strength, quality and zoom, plus a preview of the frame on which the
 * sharp band is dragged (centre moves it, top/bottom size it, left/right rotate it).
 */
public class FilterPanelTiltShift extends FilterPanelBase implements ITiltShiftControllable {

	@FXML public HBox fxHbTsStrength;
	@FXML public CheckBox fxChkTsHiQ;
	@FXML public CheckBox fxChkTsZoom;
	@FXML public StackPane fxSpTiltShift;
	@FXML public ImageView fxTiltShiftImg;
	@FXML public HBox fxHboxTiltShift1;
	@FXML public HBox fxHboxTiltShift2;
	@FXML public HBox fxHboxTiltShift3;
	@FXML public Button fxBtnTsCenter;
	@FXML public Button fxBtnTsTop;
	@FXML public Button fxBtnTsLeft;
	@FXML public Button fxBtnTsBottom;
	@FXML public Button fxBtnTsRight;
	@FXML public Button fxBtnUpdateTiltShift;

	private SliderWithTextField sldtxtStrength;

	/**
	 * Built before FXML injection; it reads the controls through the getters only when used.
	 */
	private final TiltShiftControl tiltShiftControl = new TiltShiftControl(this);

	@Override
	public void enableSubControls() {
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job job) {
		return job.getJobParts().getTiltShift().enabledProperty();
	}

	@Override
	protected Control[] getFilterControls() {
		return new Control[]{sldtxtStrength.fxSlider, fxChkTsHiQ, fxChkTsZoom};
	}

	@Override
	public JobPartTiltShift getJobPart() {
		return jobParts.getTiltShift();
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpTiltShift";
	}

	@Override
	protected void initControls() {
		// A double-click resets the strength to 30.
		sldtxtStrength=SliderWithTextField.create(1, 1, 0, 100, 30, 0, true, false, true, 0);
		sldtxtStrength.setDoubleClickDefaultValue(30);
		sldtxtStrength.setTextOffsetValue(0.0);
		fxHbTsStrength.getChildren().add(sldtxtStrength.fxRoot);
		HBox.setHgrow(sldtxtStrength.fxRoot, Priority.ALWAYS);

		// Started here, once the injected controls exist, since the constructor ran before
		// injection.
		tiltShiftControl.initialize();
	}

	/**
	 * Fits the preview into the space the parent gives the rotate/crop preview.
	 */
	private void updateImageFit() {
		Size orgSize = jobModel.getOriginalSize();
		// Sized from the original frame size, so rotation and crop are not taken into account.
		Size size = CvTools.fitIn(orgSize.width, orgSize.height, parent.getRotCropFitWidth(), parent.getRotCropFitHeight());
		fxTiltShiftImg.setFitWidth((int) size.width);
		fxTiltShiftImg.setFitHeight((int) size.height);
		// The image container and the three button rows get the same int size as the picture.
		for (Region r : new Region[]{fxSpTiltShift, fxHboxTiltShift1, fxHboxTiltShift2, fxHboxTiltShift3}) {
			FxTools.setAllWidths(r, (int) size.width);
			FxTools.setAllHeights(r, (int) size.height);
		}
	}

	@Override
	public void setModel(Job job, JobParts jobParts) {
		// updateImageFit and the preview read jobModel, so they run after super.setModel and only
		// when a job is given.
		super.setModel(job, jobParts);
		if (job != null) {
			try {
				updateImageFit();
				// clone gives the preview its own pixel data, so the job's thumbnail is left
				// unchanged.
				tiltShiftControl.updatePreview(new Image2Process(0, 0, jobModel.getThumbnail().mat.clone(), jobModel));
				if (jobModel.getInputFile().isImage()) {
					// A photo has no other frame to preview.
					FxTools.removeControlFromParent(fxBtnUpdateTiltShift);
				}
			} catch (Exception e) {
				// A failure is only logged; the panel stays usable without a preview.
				JavaApplication.log(e);
			}
		}
	}

	/**
	 * Previews the band on the frame the player shows.
	 */
	@FXML public void fxHandleBtnUpdateTiltShift() {
		try {
			// Any failure, such as a missing player frame, is logged and the old preview stays.
			tiltShiftControl.updatePreview(getEditor().getPlayer().getCurrentImage());
		} catch (Exception e) {
			JavaApplication.log(e);
		}
	}

	@Override
	protected void updateJobFromUi() {
		JobPartTiltShift jp=getJobPart();
		// Strength is stored as a double, though the slider moves in steps of 1.
		jp.setStrength(sldtxtStrength.dblVal());
		jp.setHiQuality(fxChkTsHiQ.isSelected());
		jp.setZoom(fxChkTsZoom.isSelected());
	}

	@Override
	protected void updateUiFromJob() {
		JobPartTiltShift jp=getJobPart();
		sldtxtStrength.set(jp.getStrength());
		fxChkTsHiQ.setSelected(jp.isHiQuality());
		fxChkTsZoom.setSelected(jp.isZoom());
	}

	/**
	 * These getters are the only way TiltShiftControl reaches the panel's controls.
	 */
	@Override public Button getBtnTsBottom() {return fxBtnTsBottom;}
	@Override public Button getBtnTsCenter() {return fxBtnTsCenter;}
	@Override public Button getBtnTsLeft() {return fxBtnTsLeft;}
	@Override public Button getBtnTsRight() {return fxBtnTsRight;}
	@Override public Button getBtnTsTop() {return fxBtnTsTop;}
	@Override public HBox getHboxTiltShift1() {return fxHboxTiltShift1;}
	@Override public HBox getHboxTiltShift2() {return fxHboxTiltShift2;}
	@Override public HBox getHboxTiltShift3() {return fxHboxTiltShift3;}
	@Override public ImageView getTiltShiftImg() {return fxTiltShiftImg;}
	@Override public boolean isSetImage() {return true;}

}
