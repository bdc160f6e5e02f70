/*
 * Gives crop and rotate logic access to the controls and model of whatever hosts them: eight
 * crop-direction buttons, a drag button, aspect-ratio inputs, flip checkboxes, the preview image
 * and its grid panes and cover pane, plus the job, its cut section, the rotate job part and the
 * editor. updateUi lets that logic ask the implementer to refresh its controls.
 */
package np.app.fixflick.control.filterpanels;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

import np.app.fixflick.control.IEditor;

import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartRotate;

public interface ICropControllable {

	public Button		getBtnCropB();

	public Button		getBtnCropBL();

	public Button		getBtnCropBR();

	public Button		getBtnCropL();

	public Button		getBtnCropR();

	public Button		getBtnCropT();

	public Button		getBtnCropTL();

	public Button		getBtnCropTR();

	public Button		getBtnRotCropDrag();

	public ChoiceBox<String> getCbAspect();

	public CheckBox		getChkLockAspectRatio();

	public CutSection	getCutSection();

	public IEditor		getEditor();

	public Pane			getHboxSldRotAngle();

	public JobPartRotate getIccJobPart();

	public Job			getJobModel();

	public Labeled		getLblRotCropActualSize();

	public CheckBox		getRotChkFlipH();

	public CheckBox		getRotChkFlipV();

	public GridPane		getRotCropGpInner();

	public GridPane		getRotCropGpOuter();

	public ImageView	getRotCropImg();

	public Pane			getRotCropPaneCover();

	public TextField	getTxtAspectH();

	/**
	 * Aspect width and height come as two text fields, used together with the aspect choice box
	 * and the lock checkbox.
	 */
	public TextField	getTxtAspectW();

	void updateUi();
}
