/*
 * Collects chessboard photos in a list and, on Create, runs an OpenCV lens calibration on a worker
 * thread. When at least one board is found, it saves a camera profile under the entered make and
 * model and reloads the user cameras into the camera library. calibrate builds one grid of ideal
 * board corners and pairs it with the corners found in each usable image. The worker lambda and
 * the UI lambda passed to runInWorker share their results through one-element arrays.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.RootScene;
import np.app.fixflick.usercalib.UserCameras;

import org.op.opencv.CvTools;
import org.op.opencv.calibration.CalibData;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.PseudoModalDialog2;
import org.op.tools.misc.StringTools;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point3;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.imgproc.Imgproc;

/**
 * Dialog (FXML "CameraCalib") that makes a user camera profile: photos of a chessboard taken with
 * the camera are measured, and the lens calibration is stored under the given make and model.
 * The profile is saved in the app folder, so it is there again after a restart.
 */
public class CameraCalib extends PseudoModalDialog2 {

	@FXML public ListView<String> fxLstImages;
	@FXML public TextField fxTxtMake, fxTxtModel, fxTxtCornersX, fxTxtCornersY;
	@FXML public Button fxBtnAddImages, fxBtnCreate, fxBtnCancel;
	@FXML public Label fxLblResult;

	private RootScene parent = null;

	/**
	 * Measures the chessboards (inner corners x by y) on the images and calibrates the lens; null
	 * when fewer than one image shows the board.
	 */
	static CalibData calibrate(List<String> files, int cornersX, int cornersY, int[] found) {
		// The pattern counts inner corners, so a board of 10 by 7 squares is 9 by 6.
		Size pattern = new Size(cornersX, cornersY);
		MatOfPoint3f board = new MatOfPoint3f();
		List<Point3> pts = new ArrayList<Point3>();
		// The corners are laid out row by row in board units with z = 0; for 3 by 2 corners this
		// gives (0,0),(1,0),(2,0),(0,1),(1,1),(2,1).
		for (int y = 0; y < cornersY; y++)
			for (int x = 0; x < cornersX; x++)
				pts.add(new Point3(x, y, 0));
		board.fromList(pts);
		List<Mat> objectPoints = new ArrayList<Mat>();
		List<Mat> imagePoints = new ArrayList<Mat>();
		Size imageSize = null;
		for (String f : files) {
			Mat img = CvTools.loadImage(f);
			if (img == null || img.empty())
				continue;
			Mat grey = new Mat();
			// Four-channel images carry alpha, so they need the BGRA conversion.
			Imgproc.cvtColor(img, grey, img.channels() == 4 ? Imgproc.COLOR_BGRA2GRAY : Imgproc.COLOR_BGR2GRAY);
			if (imageSize == null)
				imageSize = grey.size();
			MatOfPoint2f corners = new MatOfPoint2f();
			if (grey.size().equals(imageSize) && Calib3d.findChessboardCorners(grey, pattern, corners)) {
				// Refines the corners to sub-pixel accuracy in an 11 by 11 window with no dead
				// zone, stopping after 30 iterations or a move under 0.001.
				Imgproc.cornerSubPix(grey, corners, new Size(11, 11), new Size(-1, -1),
						new TermCriteria(TermCriteria.EPS + TermCriteria.MAX_ITER, 30, 0.001));
				imagePoints.add(corners);
				// The same board object is added once per accepted image, because every view shows
				// the same physical grid.
				objectPoints.add(board);
			}
			grey.release();
			img.release();
		}
		// The count is passed back through the array, so the caller can tell a missing board apart
		// from an exception.
		found[0] = imagePoints.size();
		if (imagePoints.isEmpty())
			return null;
		Mat cameraMatrix = Mat.eye(3, 3, CvType.CV_64F);
		Mat distCoeffs = new Mat();
		// The rotation and translation of each view are discarded; only the intrinsics and the
		// distortion are kept.
		Calib3d.calibrateCamera(objectPoints, imagePoints, imageSize, cameraMatrix, distCoeffs, new ArrayList<Mat>(), new ArrayList<Mat>());
		return new CalibData(cameraMatrix, distCoeffs, imageSize);
	}

	@Override
	protected void doWhenDialogOpen() {
		fxLblResult.setText("");
	}

	@FXML
	public void fxHandleBtnAddImages() {
		FileChooser chooser = FileChooserManager.createFileChooser(true, false);
		List<File> files = chooser.showOpenMultipleDialog(dialogStage);
		if (files == null)
			return;
		// A path already in the list is not added again.
		for (File f : files)
			if (!fxLstImages.getItems().contains(f.getAbsolutePath()))
				fxLstImages.getItems().add(f.getAbsolutePath());
		// Only the folder of the first chosen file is remembered.
		FileChooserManager.saveOpenedDir(files.get(0), FileChooserManager.OPTION_LAST_DIR);
	}

	@FXML
	public void fxHandleBtnCancel() {
		close();
	}

	/**
	 * Calibrates off the UI thread; on success the profile is stored and offered in the camera
	 * lists.
	 */
	@FXML
	public void fxHandleBtnCreate() {
		final String make = fxTxtMake.getText().trim(), model = fxTxtModel.getText().trim();
		final int cx = StringTools.parseInt(fxTxtCornersX.getText()), cy = StringTools.parseInt(fxTxtCornersY.getText());
		final List<String> files = new ArrayList<String>(fxLstImages.getItems());
		// A board needs at least 2 inner corners each way.
		if (make.isEmpty() || model.isEmpty() || files.isEmpty() || cx < 2 || cy < 2) {
			fxLblResult.setText(JavaApplication.getLabel("calibmissing"));
			return;
		}
		fxBtnCreate.setDisable(true);
		fxLblResult.setText(JavaApplication.getLabel("calibrunning"));
		// These are arrays so that the lambdas can write to them.
		final Exception[] error = { null };
		final int[] found = { 0 };
		FxTools.runInWorker(() -> {
			try {
				CalibData calib = calibrate(files, cx, cy, found);
				if (calib != null) {
					Camera cam = new Camera(make + Camera.LENS_CAM_DISPLAY_SEP + model, "", 1.0, make, model, calib);
					UserCameras uc = new UserCameras();
					uc.saveCamera(cam, make, model);
					// All user cameras are reloaded, so that the new profile appears in the camera
					// lists.
					CameraLibrary.getInstance().setCamsUser(uc.loadCameras());
				}
			} catch (Exception e) {
				JavaApplication.log(e);
				error[0] = e;
			}
		}, () -> {
			fxBtnCreate.setDisable(false);
			if (error[0] != null) {
				// valueOf turns a null message into text instead of failing.
				fxLblResult.setText(String.valueOf(error[0].getMessage()));
			} else if (found[0] == 0) {
				fxLblResult.setText(JavaApplication.getLabel("calibnoboard"));
			} else {
				close();
				// If no parent was set, the info dialog opens without an owner.
				FxDialogs.info(parent != null ? parent.getStage() : null, JavaApplication.getLabel("ccreatecamprof"),
						JavaApplication.getLabel("calibdone") + " " + make + " " + model);
			}
		});
	}

	public void setParent(RootScene parent) {
		this.parent = parent;
	}

}
