/*
 * Pop-over that edits the job's rotate-crop part. The angle text and the two flip boxes are bound
 * both ways to the part's properties. The five radio buttons choose 0, 90, 180, 270 or a custom
 * angle. Every radio or flip action calls applySettings, which writes the enabled flag and the
 * angle into the part. setJob does the wiring and must run before use, and closePopOver undoes the
 * bindings.
 */
package np.app.fixflick.control;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;

import org.controlsfx.control.PopOver;
import org.op.tools.fx.PropertyBinding;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.tools.fx.misc.DoubleStringConverter;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartRotate;

public class PopOverRotation extends AnchorPane implements IPopOverCloseable {
	
	@FXML public CheckBox fxChkFlipV;
	@FXML public CheckBox fxChkFlipH;
	@FXML public RadioButton fxRbRot0;
	@FXML public RadioButton fxRbRot90;
	@FXML public RadioButton fxRbRot180;
	@FXML public RadioButton fxRbRot270;
	@FXML public RadioButton fxRbRotAngle;
	@FXML public TextField fxTxtAngle;
	@FXML public Button fxBtnOk;
	
	private Job job = null;
	
//--------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void closePopOver() {
		// Only a job bound in setJob has bindings to undo.
		if (job != null) {
			JobPartRotate rotateCrop = job.getJobParts().getRotateCrop();
			PropertyBinding.unbindBidirectional(fxTxtAngle.textProperty(), rotateCrop.angleProperty());
			PropertyBinding.unbindBidirectional(fxChkFlipH.selectedProperty(), rotateCrop.flipHProperty());
			PropertyBinding.unbindBidirectional(fxChkFlipV.selectedProperty(), rotateCrop.flipVProperty());
		}
	}
	
	@Override
	public PopOver.ArrowLocation getArrowLocation() {
		return PopOver.ArrowLocation.LEFT_CENTER;
	}
	
	@Override
	public Button getCancelButton() {
		// There is no cancel button, and the OK button closes the pop-over.
		return null;
	}
	
	@Override
	public Button getCloseButton() {
		return fxBtnOk;
	}
	
	final void applySettings() {
		// The part is enabled only when a rotation other than 0 or a flip is chosen, so 0 with no
		// flips turns it off.
		boolean enabled = fxRbRot90.isSelected() ||
					fxRbRot180.isSelected() ||
					fxRbRot270.isSelected() ||
					fxRbRotAngle.isSelected() ||
					fxChkFlipH.isSelected() ||
					fxChkFlipV.isSelected();
		
		JobPartRotate rotateJobPart = job.getJobParts().getRotateCrop();
		rotateJobPart.setEnabled(enabled);
		if (fxRbRot0.isSelected())
			rotateJobPart.setAngle(0d);
		else if (fxRbRot90.isSelected())
			rotateJobPart.setAngle(90d);
		else if (fxRbRot180.isSelected())
			rotateJobPart.setAngle(180d);
		else if (fxRbRot270.isSelected())
			rotateJobPart.setAngle(-90d);
		else if (fxRbRotAngle.isSelected()) {
			try {
				rotateJobPart.setAngle(StringTools.parseDoubleAnySep(fxTxtAngle.getText())); // Validation by binding
			} catch (Exception e) {
				// Text that cannot be parsed resets the angle to 0.
				rotateJobPart.setAngle(0d);
			}
		}
		// The angle field can be edited only while the custom option is selected.
		fxTxtAngle.setDisable(!fxRbRotAngle.isSelected());
	}
	
	@Override
	public boolean isNoArrow() {
		return false;
	}
	
	public void setJob(Job job) {
		this.job = job;
		if (this.job != null) {
			JobPartRotate rotateCrop = this.job.getJobParts().getRotateCrop();
			// The converter is built with bounds of -180 and 180 for the bound text.
			DoubleStringConverter doubleStringConverter = new DoubleStringConverter(-180d, 180d);
			PropertyBinding.bindBidirectional(fxTxtAngle.textProperty(), rotateCrop.angleProperty(), doubleStringConverter);
			// The part's flip values are copied into the boxes before the bindings are made.
			fxChkFlipH.setSelected(rotateCrop.isFlipH());
			fxChkFlipV.setSelected(rotateCrop.isFlipV());
			PropertyBinding.bindBidirectional(fxChkFlipH.selectedProperty(), rotateCrop.flipHProperty());
			PropertyBinding.bindBidirectional(fxChkFlipV.selectedProperty(), rotateCrop.flipVProperty());
		}
		
		RadioButton[] rbs = new RadioButton[] {fxRbRot0, fxRbRot90, fxRbRot180, fxRbRot270, fxRbRotAngle};
		ToggleGroup tgRot = new ToggleGroup();
		EventHandler<ActionEvent> applyHandler = new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				applySettings();
			}
		};
		for (RadioButton rb : rbs) {
			// Clearing every button first means only the button chosen below ends up selected, and
			// the shared group keeps it to one at a time.
			rb.setSelected(false);
			rb.setToggleGroup(tgRot);
			rb.setOnAction(applyHandler);
		}
		
		fxChkFlipH.setOnAction(applyHandler);
		fxChkFlipV.setOnAction(applyHandler);
		
		// With no job there is no angle to show or apply.
		if (this.job == null) return;
		double angleLocal = this.job.getJobParts().getRotateCrop().getAngle();
		// The stored angle picks the radio button: both 180 and -180 select 180, -90 selects 270,
		// and any other value, such as 45, selects the custom option.
		if (MathTools.equals(angleLocal, 0))
			fxRbRot0.setSelected(true);
		else if (MathTools.equals(angleLocal, 90))
			fxRbRot90.setSelected(true);
		else if (MathTools.equals(angleLocal, 180) || MathTools.equals(angleLocal, -180))
			fxRbRot180.setSelected(true);
		else if (MathTools.equals(angleLocal, -90))
			fxRbRot270.setSelected(true);
		else
			fxRbRotAngle.setSelected(true);
		// Writes the selection back to the part, so its enabled flag matches the restored radio
		// and flip state.
		applySettings();
	}
	
}
