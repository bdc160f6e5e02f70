/*
 * Edits the fisheye-correction part of a job with a camera choice box and a strength slider.
 * setModel fills the camera list and then hands the model to the base class. updateJobFromUi
 * resolves the selected display name through CameraLibrary and writes the camera to both the job's
 * meta properties and the fisheye part. updateUiFromJob selects the job's camera and restores the
 * strength. A button opens the camera calibration dialog modally over the main stage.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.StageStyle;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.control.CameraCalib;
import np.app.fixflick.control.ListCamerasHelper;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.opencv.profile.ICamNameValidChecker;
import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartFisheye;
import org.op.video.job.jobparts.JobParts;

public class FilterPanelFishEye extends FilterPanelBase {

	/**
	 * Static checker handed to ListCamerasHelper every time the camera list is filled; it is null
	 * unless assigned elsewhere before setModel runs.
	 */
	public static ICamNameValidChecker DEFAULT_CAM_VALIED_CHECKER=null;
	@FXML public Label fxFisheyeLbStrength;
	@FXML public HBox fxHbCamStrength;
	@FXML public Button fxBtnCamera;
	@FXML public ChoiceBox<String> fxFisheyeCbCamera;

	private SliderWithTextField sldtxtStrength;

	@Override
	public void enableSubControls() {
		// The chained null checks short-circuit, so with no selection b is false and the strength
		// row stays enabled; it is disabled only when the selected text equals the label stored
		// under the key cunkcam.
		boolean b=fxFisheyeCbCamera!=null && fxFisheyeCbCamera.getSelectionModel()!=null && fxFisheyeCbCamera.getSelectionModel().getSelectedItem()!=null && fxFisheyeCbCamera.getSelectionModel().getSelectedItem().equals(JavaApplication.getLabel("cunkcam"));
		fxHbCamStrength.setDisable(b);
		fxFisheyeLbStrength.setDisable(b);
	}

	@FXML public void fxHandleBtnCamera() {
		try {
			// The loaded controller must be a CameraCalib and the main scene must be a RootScene,
			// because both are cast before the dialog is shown.
			FxRootControl rc=FxTools.load(AppFace.get().getFxml("CameraCalib"));
			CameraCalib controller=(CameraCalib) rc.controller;
			RootScene parent=((RootScene) FxApp.getApp().getMainStage().getScene());
			controller.setParent(parent);

			controller.showModal(rc, parent.getStage(), JavaApplication.getLabel("ccreatecamprof"), StageStyle.UTILITY ,false);
		} catch (Exception e) {
		}
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job job) {
		 return job.getJobParts().getFisheye().enabledProperty();
	}

	@Override
	protected Control[] getFilterControls() {
		return new Control[]{sldtxtStrength.fxSlider, fxFisheyeCbCamera};
	}

	@Override
	public JobPartFisheye getJobPart() {
		return jobParts.getFisheye();
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpFisheye";
	}

	@Override
	protected void initControls() {
		// 1.0 is registered below as the double-click default, and the slider and text field are
		// added to fxHbCamStrength so they grow to fill its width.
		sldtxtStrength=SliderWithTextField.create(0.01, 0.01, 0, 2, 1, 0, true, false, false, 2);
		sldtxtStrength.setDoubleClickDefaultValue(1.0);
		sldtxtStrength.setTextOffsetValue(0.0);
		fxHbCamStrength.getChildren().add(sldtxtStrength.fxRoot );
		HBox.setHgrow(sldtxtStrength.fxRoot, Priority.ALWAYS);
	}

	@Override
	public void setModel(Job job, JobParts jobParts) {
		if(job!=null) {
			 // The list is filled before super.setModel, so the choice box already holds the
			 // cameras when the base class takes the model; a null job leaves the list untouched.
			 new ListCamerasHelper().initCamerasList(fxFisheyeCbCamera, job, null, DEFAULT_CAM_VALIED_CHECKER);
		}
		super.setModel(job, jobParts);
	}

	@Override
	protected void updateJobFromUi() {
		// A name that CameraLibrary cannot resolve stores Camera.UNKNOWN in the meta properties,
		// while the fisheye part receives a null camera.
		Camera cam=CameraLibrary.getInstance().getCameraByDisplayName(fxFisheyeCbCamera.getSelectionModel().getSelectedItem());
		if(cam!=null) {
			jobModel.metaProps.camera.set(cam.getDisplayName());
		}else {
			jobModel.metaProps.camera.set(Camera.UNKNOWN);
		}

		JobPartFisheye jp=getJobPart();
		jp.setStrength(sldtxtStrength.fxSlider.getValue());
		jp.setCamera(cam);


	}

	@Override
	protected void updateUiFromJob() {
		// Selection is driven by the job model, not the job part, which matches the meta camera
		// name written in updateJobFromUi.
		new ListCamerasHelper().selectCamFromJob(fxFisheyeCbCamera, jobModel);
		JobPartFisheye jp=getJobPart();
		sldtxtStrength.fxSlider.setValue(jp.getStrength());
	}

}
