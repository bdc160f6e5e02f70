package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ChoiceBox;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.opencv.profile.ICamNameValidChecker;
import org.op.video.job.Job;

/**
 * Fills a choice box with the camera profiles (the unknown camera first) and selects a job's
 * camera in it.
 */
public class ListCamerasHelper {

	/**
	 * Lists the enabled profiles the checker accepts (all if null) and selects selectName, or the
	 * job's camera when it is null.
	 */
	public void initCamerasList(ChoiceBox<String> cb, Job job, String selectName, ICamNameValidChecker checker) {
		List<String> names = new ArrayList<String>();
		// The unknown camera is always first, and names the library repeats are skipped.
		names.add(Camera.UNKNOWN);
		for (String name : CameraLibrary.getInstance().getCameraDisplayNamesSorted(checker, false, true))
			if (!names.contains(name))
				names.add(name);
		cb.getItems().setAll(names);
		// selectName is used only if it is listed. Otherwise the job decides.
		if (selectName != null && names.contains(selectName))
			cb.getSelectionModel().select(selectName);
		else
			selectCamFromJob(cb, job);
	}

	/**
	 * Selects the camera of the job's fisheye part, else the job's camera name, else the unknown
	 * camera.
	 */
	public void selectCamFromJob(ChoiceBox<String> cb, Job job) {
		String name = null;
		if (job != null) {
			Camera cam = job.getJobParts().getFisheye().getCamera();
			// The fisheye part's camera wins over the camera name in the job's metadata.
			name = cam != null ? cam.getDisplayName() : job.metaProps.camera.get();
		}
		if (name == null || !cb.getItems().contains(name))
			name = Camera.UNKNOWN;
		// Adds the unknown camera at the top if the box lacks it, so a selection is always made.
		if (!cb.getItems().contains(name))
			cb.getItems().add(0, name);
		cb.getSelectionModel().select(name);
	}

}
