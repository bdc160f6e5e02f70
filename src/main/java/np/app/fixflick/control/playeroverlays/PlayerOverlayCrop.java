/*
 * Lays a rotate-crop handle grid over the player's picture and drives it through ImageRotateCrop,
 * which reaches the buttons, grids, cover pane and image view through the ICropControllable
 * getters. The overlay has no aspect choice, lock or flip checkboxes, size label, aspect text
 * fields or angle box, so those getters return a new, unattached node on every call. Whatever
 * ImageRotateCrop does with those nodes is never shown and does not carry over from one call to
 * the next. setModel, which install calls, builds the crop control, sizes the layers to the image
 * and renders a first preview. updateUiFromJob renders again only once that control exists.
 */
package np.app.fixflick.control.playeroverlays;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

import np.app.fixflick.control.ImageRotateCrop;
import np.app.fixflick.control.filterpanels.FilterPanelBase;
import np.app.fixflick.control.filterpanels.ICropControllable;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

public class PlayerOverlayCrop extends PlayerOverlayBase implements ICropControllable {

	@FXML
	public Pane fxRotCropPaneCover;
	@FXML
	public Button fxBtnCropT;
	@FXML
	public Button fxBtnCropTR;
	@FXML
	public Button fxBtnCropR;
	@FXML
	public Button fxBtnCropBR;
	@FXML
	public Button fxBtnCropB;
	@FXML
	public Button fxBtnCropBL;
	@FXML
	public Button fxBtnCropL;
	@FXML
	public Button fxBtnCropTL;

	@FXML
	public Button fxBtnRotCropDrag;
	@FXML
	public GridPane fxRotCropGpInner;
	@FXML
	public GridPane fxRotCropGpOuter;

	@FXML
	public ScrollPane fxScrCrop;

	@FXML
	public HBox fxHboxSldRotAngle;
	@FXML
	public HBox fxHboxRotCropLinesOverlay;
	@FXML
	public HBox fxHbRecSizeRot;
	@FXML
	public HBox fxHboxRotCropGpInner;
	@FXML
	public HBox fxHboxRotCropPaneCover;

	
	/**
	 * The result of loading the overlay FXML from the overlay subfolder is cast, so a controller
	 * of another type raises ClassCastException.
	 */
	public static PlayerOverlayCrop create() {
		return (PlayerOverlayCrop) FilterPanelBase.create(
				AppFace.get().getFxml("PlayerOverlayCrop", OVERLAYSSUBFLDR));
	}

	private ImageRotateCrop rotCropControl = null;

	
	@Override
	public Button getBtnCropB() {
		return fxBtnCropB;
	}
	@Override
	public Button getBtnCropBL() {
		return fxBtnCropBL;
	}
	@Override
	public Button getBtnCropBR() {
		return fxBtnCropBR;
	}
	@Override
	public Button getBtnCropL() {
		return fxBtnCropL;
	}
	@Override
	public Button getBtnCropR() {
		return fxBtnCropR;
	}
	@Override
	public Button getBtnCropT() {
		return fxBtnCropT;
	}
	@Override
	public Button getBtnCropTL() {
		return fxBtnCropTL;
	}
	@Override
	public Button getBtnCropTR() {
		return fxBtnCropTR;
	}

	@Override
	public Button getBtnRotCropDrag() {
		return fxBtnRotCropDrag;
	}

	@Override
	public ChoiceBox<String> getCbAspect() {
		// A new box each call, so a selection made on one instance is not seen through the next
		// call.
		return new ChoiceBox<String>();
	}

	@Override
	public CheckBox getChkLockAspectRatio() {
		return new CheckBox();
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job job) {
		// Ignores the job argument and reads the part from the job parts given to setModel.
		return this.getJobPart().enabledProperty();
	}

	@Override
	protected Control[] getFilterControls() {
		return new Control[]{
			};
	}

	@Override
	public Pane getHboxSldRotAngle() {
		return new HBox();
	}
	
	/**
	 * The current player frame is cloned, so processing for the preview works on its own copy of
	 * the matrix and not on the frame the player holds.
	 */
	private Image2Process createImage2Process() {
		final Mat mat = this.editor.getPlayer().getCurrentImage().getMat();
		return new Image2Process(0, 0, 
				mat.clone(), this.jobModel);
	}
	/**
	 * Reads from the job passed to install, while getJobPart reads from jobParts set in setModel.
	 * After install both point to the same parts, because install passes job.getJobParts().
	 */
	public JobPartRotate getIccJobPart() {
		return this.job.getJobParts().getRotateCrop();
	}
	@Override
	public JobPartRotate getJobPart() {
		return this.jobParts.getRotateCrop();
	}

	@Override
	public Labeled getLblRotCropActualSize() {
		return new Label();
	}

	@Override
	public CheckBox getRotChkFlipH() {
		return new CheckBox();
	}

	@Override
	public CheckBox getRotChkFlipV() {
		return new CheckBox();
	}

	public ImageRotateCrop getRotCropControl() {
		return this.rotCropControl;
	}
	@Override
	public GridPane getRotCropGpInner() {
		return this.fxRotCropGpInner;
	}

	@Override
	public GridPane getRotCropGpOuter() {
		return this.fxRotCropGpOuter;
	}

	@Override
	public ImageView getRotCropImg() {
		return this.theImageView;
	}

	@Override
	public Pane getRotCropPaneCover() {
		return this.fxRotCropPaneCover;
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpRotateCrop";
	}
	public TextField getTxtAspectH() {
		return new TextField();
	}
	@Override
	public TextField getTxtAspectW() {
		return new TextField();
	}
	
	@Override
	public void setModel(Job job, JobParts parts) {
		super.setModel(job, parts);
		
		try {
			// A new control is built on every setModel call and replaces any earlier one.
			rotCropControl = new ImageRotateCrop(this);
			
			// Size all overlay layers to the displayed image.
			for (Region reg : new Region[] {fxHbImageContainer, fxHboxRotCropLinesOverlay, 
					fxRotCropGpOuter, fxRotCropPaneCover, fxHboxRotCropGpInner, fxSpRoot, }
					){
			
				// Every layer takes the view's fit size, so the handles and cover line up with the
				// displayed picture only while that fit size stays as it was at this moment.
				FxTools.setAllHeights(reg, theImageView.getFitHeight());
				FxTools.setAllWidths(reg, theImageView.getFitWidth());
			}
			
			rotCropControl.initialize();
			rotCropControl.updatePreview(createImage2Process());
		} catch (Exception e) {
			JavaApplication.log(e);
		}
	}

	@Override
	protected void handleImageChanged() {
	}

	@Override
	protected void initControls() {
	}

	@Override
	protected void updateUiFromJob() {
		// Guards against running before setModel has created the control.
		if (this.rotCropControl != null) {
			this.rotCropControl.updatePreview(this.createImage2Process());
		}
	}

}
