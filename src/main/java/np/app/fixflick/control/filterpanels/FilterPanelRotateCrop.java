/*
 * Edits the rotate, flip, crop and aspect-ratio part of a job around a preview image. Through the
 * ICropControllable getters the panel exposes its FXML nodes to an ImageRotateCrop, which handles
 * cropping, the angle slider and the preview. setModel sizes the preview area to fit the original
 * frame, initialises that control and renders a copy of the thumbnail. The two update methods move
 * the flip, aspect-lock and aspect values between the controls and the job part, then refresh the
 * crop and the recommended-size link. Hyperlinks and buttons set the output size or jump the angle
 * to fixed values.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import np.app.fixflick.control.ImageRotateCrop;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.misc.StringTools;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.Image2Process;
import org.opencv.core.Size;

public class 	FilterPanelRotateCrop extends FilterPanelBase implements ICropControllable{
	@FXML public CheckBox  fxChkLockAspectRatio,fxRotChkFlipV,fxRotChkFlipH;

	@FXML public TextField fxTxtAspectW,	fxTxtAspectH;
	@FXML public ChoiceBox<String> fxCbAspect;



	@FXML public StackPane fxSpRotCrop;

	@FXML public HBox  fxHbRotCropImg;
	@FXML public HBox fxHboxSldRotAngle;
	@FXML public HBox  fxHboxRotCropLinesOverlay;
	@FXML public HBox fxHbRecSizeRot;
	@FXML public HBox fxHboxRotCropGpInner;
	@FXML public HBox fxHboxRotCropPaneCover;
	@FXML public Hyperlink fxHypRecSizeRot,fxHypOrigSizeRot;
	@FXML  public Button fxBtnRotCropDrag,fxBtnCropT,fxBtnCropTR,fxBtnCropR,fxBtnCropBR,fxBtnCropB,fxBtnCropBL,fxBtnCropL,fxBtnCropTL,fxBtnUpdateToCurrentFrame;
	@FXML public Label fxLblRotCropActualSize;

	@FXML public Pane fxRotCropPaneCover ;
	@FXML public ImageView fxRotCropImg;
	@FXML public GridPane fxRotCropGpInner,fxRotCropGpOuter;


	@Override
	public void enableSubControls() {
		// The aspect width, height and preset choice are editable only while the lock checkbox is
		// checked.
		boolean b=fxChkLockAspectRatio.isSelected();
		fxTxtAspectH.setDisable(!b);
		fxTxtAspectW.setDisable(!b);
		fxCbAspect.setDisable(!b);

	}


/**
 * Created during construction, before FXML injects the fields, so its initialize call is deferred
 * to setModel.
 */
private final ImageRotateCrop rotCropControl=new ImageRotateCrop(this);

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job job) {
		return job.getJobParts().getRotateCrop().enabledProperty();
	}


	@Override
	protected Control[] getFilterControls() {
		// The aspect preset choice box is not in this list, although enableSubControls toggles it.
		return new Control[]{fxRotChkFlipH,fxRotChkFlipV,fxChkLockAspectRatio,fxTxtAspectH,fxTxtAspectW};
	}


	@Override
	public JobPartRotate getJobPart() {
		return jobParts.getRotateCrop();
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpRotCrop";
	}

	@Override
	protected void initControls() {



	}

	private void updateImageFit() {

		// The preview box comes from the parent's fit width and height, and the original frame
		// size is fitted into it.
		int maxh = parent.getRotCropFitHeight(), maxw = parent.getRotCropFitWidth();
		Size orgSize = jobModel.getOriginalSize();
		Size size = CvTools.fitIn(orgSize.width, orgSize.height, maxw, maxh);
		boolean heightAndWidthSwitched=false;

		// With a cut section the output settings' switch flags decide whether the dimensions swap.
		// Otherwise they swap only for an enabled 90-degree rotation of an image or a vertical
		// video.
		if(getCutSection()!=null) {
			OutputSettings  s=jobModel.getOutputSettings();
			heightAndWidthSwitched	=s.isPhotoSwitchWidthAndHeight() || s.isVideoSwitchWidthAndHeight();
		}else {
			JobPartRotate  rotCrop=getJobPart();
			Job job = jobModel;
			heightAndWidthSwitched = rotCrop.isEnabled() && rotCrop.is90() && (
					job.getInputFile().isImage()  ||  job.isVertical());
		}

		if (heightAndWidthSwitched)
			size = CvTools.fitIn(orgSize.height, orgSize.width, maxw, maxh);
		// The fitted size is truncated to whole pixels. Every region below gets the same min, max
		// and preferred sizes, which pins the stacked layers to exactly the image's size so
		// overlays line up with it.
		int fw = (int) size.width, fh = (int) size.height;
		fxRotCropImg.setFitWidth(fw);
		fxRotCropImg.setFitHeight(fh);
		for (Region r : new Region[]{fxHbRotCropImg,fxHboxRotCropLinesOverlay, fxRotCropGpOuter,
				fxRotCropPaneCover, fxHboxRotCropGpInner,fxSpRotCrop }) {
			r.setMinHeight(fh);
			r.setMaxWidth(fw);
			r.setMaxHeight(fh);
			r.setMinWidth(fw);
			r.setPrefHeight(fh);
			r.setPrefWidth(fw);
		}
	}






	@Override
	public void setModel(Job job, JobParts jobParts) {
		super.setModel(job, jobParts);
		if(job!=null && job!=null){

			 try {

					updateImageFit();
					rotCropControl.initialize();
					// The thumbnail Mat is cloned, a deep copy in OpenCV, so preview processing
					// cannot change the job's stored thumbnail.
					rotCropControl.updatePreview(new Image2Process(0, 0, jobModel.getThumbnail().mat.clone(), jobModel));

					if(jobModel.getInputFile().isImage()) {
						// For image inputs the current-frame button is removed from its parent,
						// not just disabled.
						FxTools.removeControlFromParent(fxBtnUpdateToCurrentFrame);

					}

				} catch (Exception e) {
					JavaApplication.log(e);
				}


			// Runs outside the try, so the original size is shown even if the preview setup
			// failed.
			Size orgSize = job.getOriginalSize();
			fxHypOrigSizeRot.setText(StringTools.toSizeString(orgSize.width, orgSize.height));
		}

	}



	@Override
	protected void updateJobFromUi() {

		// Without a cut section the flips go to the job's own rotate part. With one, they go to
		// the rotate part of the jobParts passed to setModel.
		if(getCutSection()==null) {
				JobPartRotate rc =jobModel.getJobParts().getRotateCrop();
				rc.setFlipV(fxRotChkFlipV.isSelected());
				rc.setFlipH(fxRotChkFlipH.isSelected());
		}else
			{
			JobPartRotate rc=this.getJobPart();
			rc.setFlipV(fxRotChkFlipV.isSelected());
			rc.setFlipH(fxRotChkFlipH.isSelected());
		}

		JobPartRotate rc=getJobPart();
		rc.setAspectRatioLocked(fxChkLockAspectRatio.isSelected());

		rc.setAspect(StringTools.parseInt(fxTxtAspectW.getText()),	StringTools.parseInt(fxTxtAspectH.getText()));
		// The crop overlay and the recommended-size link are refreshed after the new aspect values
		// are stored.
		rotCropControl.updateUiCrop();
		updateRecSizeHyperlink();



	}




	private void updateRecSizeHyperlink() {

		try {
			// The recommended-size row is hidden for image inputs, and only video inputs compute
			// the adjusted size.
			fxHbRecSizeRot.setVisible(!jobModel.getInputFile().isImage());
			if(jobModel.getInputFile().isImage()) return;
			Size size = this.jobModel.getJobParts().getRotateCrop().getAdjustedSize();
			fxHypRecSizeRot.setText(StringTools.toSizeString(size.width, size.height));
		} catch (Exception e) {
		}
	}

	@Override
	protected void updateUiFromJob() {
		if(getCutSection()==null) {
			JobPartRotate rc=jobModel.getJobParts().getRotateCrop();
			fxRotChkFlipH.setSelected(rc.isFlipH());
			fxRotChkFlipV.setSelected(rc.isFlipV());
		}else
			{
			JobPartRotate rc=getJobPart();
			fxRotChkFlipH.setSelected(rc.isFlipH());
			fxRotChkFlipV.setSelected(rc.isFlipV());
		}

	if (jobModel != null) {
		updateImageFit();
		rotCropControl.initLinesOverlay();
		// A value of -1 marks a field as unfocused. A focused field's caret is saved before
		// setText and restored after it, so a caret at 2 in 16 stays at 2 while the user types.
		int tapHcp=-1, tapWcp=-1;
		if(fxTxtAspectH.isFocused())tapHcp=fxTxtAspectH.getCaretPosition();
		fxTxtAspectH.setText(StringTools.toString(getJobPart().getAspectH()));
		if(tapHcp>=0)fxTxtAspectH.positionCaret(tapHcp);
		if(fxTxtAspectW.isFocused())tapWcp=fxTxtAspectW.getCaretPosition();
		fxTxtAspectW.setText(StringTools.toString(getJobPart().getAspectW()));
		if(tapWcp>=0)fxTxtAspectW.positionCaret(tapWcp);
		fxChkLockAspectRatio.setSelected(getJobPart().isAspectRatioLocked());
		try {
			// The aspect ratio is applied first, then the crop and then the angle.
			rotCropControl.updateAspectRatio();
			rotCropControl.updateUiCrop();
			rotCropControl.updateUiAngle();
		} catch (Exception e) {
		}

	}
	updateRecSizeHyperlink();
	}



	@Override
	public JobPartRotate getIccJobPart() {
		return getJobPart();
	}


	@Override
	public ImageView getRotCropImg() {
		return fxRotCropImg;
	}


	@Override
	public GridPane getRotCropGpInner() {
		return fxRotCropGpInner;
	}


	@Override
	public GridPane getRotCropGpOuter() {
		return fxRotCropGpOuter;
	}


	@Override
	public Labeled getLblRotCropActualSize() {
		return fxLblRotCropActualSize;
	}


	@Override
	public Pane getHboxSldRotAngle() {
		return fxHboxSldRotAngle ;
	}


	@Override
	public Button getBtnRotCropDrag() {
		return fxBtnRotCropDrag;
	}


	@Override
	public CheckBox getRotChkFlipH() {
		return fxRotChkFlipH;
	}


	@Override
	public CheckBox getRotChkFlipV() {
		return fxRotChkFlipV;
	}


	@Override
	public Button getBtnCropT() {
		return fxBtnCropT;
	}


	@Override
	public Button getBtnCropTR() {
		return fxBtnCropTR;
	}


	@Override
	public Button getBtnCropR() {
		return fxBtnCropR;
	}


	@Override
	public Button getBtnCropBR() {
		return fxBtnCropBR;
	}


	@Override
	public Button getBtnCropB() {
		return fxBtnCropB;
	}


	@Override
	public Button getBtnCropBL() {
		return fxBtnCropBL;
	}


	@Override
	public Button getBtnCropL() {
		return fxBtnCropL;
	}


	@Override
	public Button getBtnCropTL() {
		return fxBtnCropTL;
	}


	@Override
	public TextField getTxtAspectW() {
		return fxTxtAspectW;
	}


	@Override
	public TextField getTxtAspectH() {
		return fxTxtAspectH;
	}


	@Override
	public ChoiceBox<String> getCbAspect() {
		return fxCbAspect;
	}


	@Override
	public CheckBox getChkLockAspectRatio() {
		return fxChkLockAspectRatio;
	}


	@Override
	public Pane getRotCropPaneCover() {
		return fxRotCropPaneCover;
	}

public ImageRotateCrop getRotCropControl() {
	return rotCropControl;
}

@FXML public void fxHandleBtnNoCrop() {rotCropControl.fxHandleBtnNoCrop();}
@FXML public void fxHandleBtnRot0() {rotCropControl.sldtxtRotAngle.fxSlider.setValue(0);}
@FXML public void fxHandleBtnRot180() {rotCropControl.sldtxtRotAngle.fxSlider.setValue(180);}
/**
 * 270 degrees is set on the slider as -90.
 */
@FXML public void fxHandleBtnRot270() {rotCropControl.sldtxtRotAngle.fxSlider.setValue(-90);}
@FXML public void fxHandleBtnRot90() {rotCropControl.sldtxtRotAngle.fxSlider.setValue(90);}
@FXML public void fxHandleBtnUpdateRotCrop() {
	try {
		// Rebuilds the preview from the frame the editor's player currently shows; failures are
		// logged.
		rotCropControl.updatePreview(getEditor().getPlayer().getCurrentImage());
	} catch (Exception e) {
		JavaApplication.log(e);
	}
}

@FXML public void fxHandleHypOrigSize() {
	try {
		// Sets the output size back to the original frame size, the value shown on
		// fxHypOrigSizeRot.
		this.jobModel.getOutputSettings().setOutSize(jobModel.getOriginalSize());
	} catch (Exception e) {
	}
}

@FXML public void fxHandleHypRecSizeRot() {
	try {
		// Uses the rotate part's adjusted size, the same value updateRecSizeHyperlink displays.
		Size size = getJobPart().getAdjustedSize();
		this.jobModel.getOutputSettings().setOutSize(size);
	} catch (Exception e) {
	}
}


}
