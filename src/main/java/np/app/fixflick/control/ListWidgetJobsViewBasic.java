/*
 * Keeps the fisheye toggle in step with the job's fisheye part: a click writes the toggle's state
 * into the part, and show fills the link, thumbnail and toggle from the job.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;

/**
 * Job row with the fisheye on/off toggle and the output button.
 */
public abstract class ListWidgetJobsViewBasic extends ListWidgetJobsView {

	@FXML public ToggleButton fxTbFisheye;
	@FXML public Button fxBtnOutput;

	@FXML
	public void fxHandleTbFisheye() {
		if (job != null)
			job.getJobParts().getFisheye().setEnabled(fxTbFisheye.isSelected());
	}

	@Override
	protected void show() {
		if (fxHyPath != null)
			fxHyPath.setText(job == null ? "" : job.getInputFile().getFileName());
		// A null job leaves the old thumbnail in place.
		if (job != null)
			updateThumbnail();
		if (fxTbFisheye != null)
			fxTbFisheye.setSelected(job != null && job.getJobParts().getFisheye().isEnabled());
	}

}
