package np.app.fixflick.control;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.video.job.Job;

/**
 * Controller of one row of a jobs list: the job's file and thumbnail.
 */
public abstract class ListWidgetJobsView extends HBox {

	@FXML public Hyperlink fxHyPath;
	@FXML public ImageView fxImgThumb;

	protected JobsView jobsView = null;
	protected Job job = null;

	/**
	 * Opens the folder of the job's file.
	 */
	@FXML
	public void fxHandleHyPath() {
		try {
			// The folder comes from the absolute path, so a bare file name still has a parent to
			// open. Any failure, such as no job being shown, is only logged.
			File folder = new File(job.getInputFile().getFileName()).getAbsoluteFile().getParentFile();
			FxBrowser.navigate(folder.toURI().toString());
		} catch (Exception e) {
			JavaApplication.log(e);
		}
	}

	public void setJobsView(JobsView jobsView) {
		this.jobsView = jobsView;
	}

	/**
	 * Shows the row for the job (null for none).
	 */
	protected abstract void show();

	public void showDetails(Job job) {
		this.job = job;
		show();
	}

	protected void updateExpectedSizeUi() {
	}

	protected void updateThumbnail() {
		// Rows whose FXML has no thumbnail view skip the thumbnail.
		if (fxImgThumb == null)
			return;
		try {
			fxImgThumb.setImage(job.getThumbnailFiltered().getImage());
		} catch (Exception e) {
			fxImgThumb.setImage(null);
		}
	}

}
