/*
 * Lays tilt-shift handles over the player's picture and drives them through one TiltShiftControl,
 * which reaches the buttons, boxes and image view through the ITiltShiftControllable getters.
 * setModel initializes that control. Previews come from a clone of the job model's thumbnail each
 * time updateUiFromJob runs, which happens after install and on every image or fit-size change
 * sent by the base class listener. The update button renders from the player's current frame
 * instead.
 */
package np.app.fixflick.control.playeroverlays;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import np.app.fixflick.control.TiltShiftControl;
import np.app.fixflick.control.filterpanels.FilterPanelBase;
import np.app.fixflick.control.filterpanels.ITiltShiftControllable;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartTiltShift;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.Image2Process;

public class PlayerOverlayTiltShift extends PlayerOverlayBase implements ITiltShiftControllable {



	@FXML
	public HBox fxHboxTiltShift1;
	@FXML
	public HBox fxHboxTiltShift2;
	@FXML
	public HBox fxHboxTiltShift3;
	
	@FXML
	public ScrollPane fxScrTiltShift;
	
	@FXML
	public Button fxBtnTsCenter;

	@FXML
	public Button fxBtnTsTop;

	@FXML
	public Button fxBtnTsLeft;

	@FXML
	public Button fxBtnTsBottom;

	@FXML
	public Button fxBtnTsRight;

	@FXML
	public CheckBox fxChkTsHiQ;

	@FXML
	public CheckBox fxChkTsZoom;

	
    @FXML
    public void fxHandleBtnUpdateTiltShift() {
    	try {
			// Unlike updateUiFromJob, this previews the frame the player is showing, not the job
			// thumbnail.
			this.tiltShiftControl.updatePreview(
					this.getEditor().getPlayer().getCurrentImage());
    	} catch (Exception ex) {
			// Exceptions are logged so the handler returns normally.
			JavaApplication.log(ex);
    	}

    }
	public static PlayerOverlayTiltShift create() {
		return (PlayerOverlayTiltShift) FilterPanelBase.create(
				AppFace.get().getFxml("PlayerOverlayTiltShift", OVERLAYSSUBFLDR));
	}
	
	/**
	 * One control lasts for the panel's lifetime and is only re-initialized by setModel, unlike
	 * the crop overlay, which rebuilds its control.
	 */
	private TiltShiftControl tiltShiftControl = new TiltShiftControl(this);
	/**
	 * Both icons are loaded when the panel is constructed and are applied to the direction buttons
	 * in initControls.
	 */
	private final Image iconRotUp = new Image(AppFace.get().getImageResource("icon-rotup.png").toExternalForm()); 
	private final Image iconRotDn = new Image(AppFace.get().getImageResource("icon-rotdn.png").toExternalForm()); 

	
	
	
	
	
	@Override
	public Button getBtnTsBottom() {
		return fxBtnTsBottom;
	}
	@Override
	public Button getBtnTsCenter() {
		return this.fxBtnTsCenter;
	}
	@Override
	public Button getBtnTsLeft() {
		return this.fxBtnTsLeft;
	}
	@Override
	public Button getBtnTsRight() {
		return fxBtnTsRight;	
	}
	@Override
	public Button getBtnTsTop() {
		return fxBtnTsTop;	
	}
	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job job) {
		// Takes the part from the job argument, whereas getJobPart reads the job parts given to
		// setModel.
		return job.getJobParts().getTiltShift().enabledProperty();
	}

	@Override
	protected Control[] getFilterControls() {
		// Only the two checkboxes count as filter controls; the direction buttons are left out.
		return new Control[] {this.fxChkTsHiQ, this.fxChkTsZoom};
	}
	@Override
	public HBox getHboxTiltShift1() {
		return fxHboxTiltShift1;
	}
	@Override
	public HBox getHboxTiltShift2() {
		return fxHboxTiltShift2;
	}
	@Override
	public HBox getHboxTiltShift3() {
		return fxHboxTiltShift3;
	}

	@Override
	public JobPartTiltShift getJobPart() {
		return this.jobParts.getTiltShift();
	}
	@Override
	public ImageView getTiltShiftImg() {
		return this.theImageView;
	}
	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpTiltShift";
	}

	@Override
	protected void handleImageChanged() {
		// The listener fires once per changed property, so a resize that alters both fit width and
		// fit height renders the preview twice.
		updateUiFromJob();
	}

	
	@Override
	public boolean isSetImage() {
		return false;
	}
	
	@Override
	protected void initControls() {
		// The left and right buttons show the rotate-up and rotate-down icons instead of text.
		FxTools.setButtonImage(fxBtnTsLeft, this.iconRotUp);		
		FxTools.setButtonImage(fxBtnTsRight, this.iconRotDn);		
	}

	@Override
	public void setModel(Job job, JobParts parts) {
		super.setModel(job, parts);

		try {
			this.tiltShiftControl.initialize();
		} catch (Exception e) {
			// Logged rather than thrown, so install still goes on to updateUiFromJob.
			JavaApplication.log(e);
		}
	}

	@Override
	protected void updateUiFromJob() {
		// The thumbnail matrix is cloned so the preview never writes into the job model's own
		// thumbnail.
		this.tiltShiftControl.updatePreview(
		new Image2Process(0, 0, 
				this.jobModel.getThumbnail().mat.clone(), this.jobModel));
	
	}



}
