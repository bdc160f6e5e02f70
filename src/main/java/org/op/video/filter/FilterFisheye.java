/*
 * Undistorts the frame using the calibration of the part's camera and replaces the frame with the
 * corrected Mat. The camera matrix is built for the current frame size and the distortion
 * coefficients for the part's strength. Both are released once the undistorted frame exists.
 */
package org.op.video.filter;

import org.op.opencv.CvTools;
import org.op.opencv.calibration.CalibData;
import org.op.opencv.profile.Camera;
import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartFisheye;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

/**
 * Removes the lens distortion of the part's camera profile; strength scales the correction.
 */
public class FilterFisheye extends FilterBase {

    private static final String computingTimeLabel = JavaApplication.getLabel("ctfisheye");

    public FilterFisheye(JobPart jobPart) {
        super(jobPart);
    }

    @Override
    public String getComputingTimeProcess() {
        return computingTimeLabel;
    }

    @Override
    public void process(Image2Process image) {
        JobPartFisheye part = image.getJobParts().getFisheye();
        Mat m = image.getMat();
        if (!part.isEnabled() || CvTools.isEmpty(m)) {
            return;
        }
        Camera cam = part.getCamera();
        CalibData cd = cam == null ? null : cam.getCalibData();
        // Without a camera, calibration data or a positive strength, the frame passes through
        // unchanged.
        if (cd == null || part.getStrength() <= 0) {
            return;
        }
        // The matrix is derived from this frame's size, so it matches whatever resolution the
        // frame has at this point in the chain.
        Mat cameraMatrix = cd.getCameraMatrix(m.size());
        Mat distCoeffs = cd.getDistCoeffs(part.getStrength());
        image.setMat(CvTools.undistort(m, cameraMatrix, distCoeffs));
        CvTools.release(cameraMatrix);
        CvTools.release(distCoeffs);
    }
}
