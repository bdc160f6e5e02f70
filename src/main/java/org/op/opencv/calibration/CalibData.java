package org.op.opencv.calibration;

import java.io.Serializable;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Lens calibration: focal lengths fx, fy and principal point x as fractions of the image width,
 * principal point y as a fraction of the height, and the distortion coefficients k1, k2, p1, p2,
 * k3, so one profile serves every frame size.
 */
public class CalibData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final double fx;
	private final double fy;
	private final double cx;
	private final double cy;
	private final double[] distCoeffs;

	public CalibData(double fx, double fy, double cx, double cy, double[] distCoeffs) {
		this.fx = fx;
		this.fy = fy;
		this.cx = cx;
		this.cy = cy;
		// The coefficient array is stored as given and read later by getDistCoeffs.
		this.distCoeffs = distCoeffs;
	}

	/**
	 * From a camera matrix and distortion coefficients measured on pictures of the given size.
	 */
	public CalibData(Mat cameraMatrix, Mat distCoeffs, Size imageSize) {
		// fy is divided by the width, not the height, to match getCameraMatrix, which multiplies
		// it by the width again.
		this(cameraMatrix.get(0, 0)[0] / imageSize.width, cameraMatrix.get(1, 1)[0] / imageSize.width,
				cameraMatrix.get(0, 2)[0] / imageSize.width, cameraMatrix.get(1, 2)[0] / imageSize.height, toArray(distCoeffs));
	}

	private static double[] toArray(Mat m) {
		Mat m64 = new Mat();
		m.convertTo(m64, CvType.CV_64F);
		double[] d = new double[(int) m64.total()];
		// Reshaping to one row reads the coefficients the same way whether they came as 1xN or
		// Nx1.
		m64.reshape(1, 1).get(0, 0, d);
		m64.release();
		return d;
	}

	/**
	 * 3x3 camera matrix for a frame of the given size.
	 */
	public Mat getCameraMatrix(Size size) {
		Mat m = Mat.zeros(3, 3, CvType.CV_64F);
		// For example, fx = fy = 0.5 and cx = cy = 0.5 on 1920x1080 give focal lengths of 960 and
		// a centre at (960, 540).
		m.put(0, 0, fx * size.width);
		m.put(0, 2, cx * size.width);
		m.put(1, 1, fy * size.width);
		m.put(1, 2, cy * size.height);
		m.put(2, 2, 1.0);
		return m;
	}

	/**
	 * Distortion coefficients scaled by strength (1 = full correction, 0 = none).
	 */
	public Mat getDistCoeffs(double strength) {
		Mat m = new Mat(1, distCoeffs.length, CvType.CV_64F);
		double[] d = new double[distCoeffs.length];
		for (int i = 0; i < d.length; i++)
			d[i] = distCoeffs[i] * strength;
		m.put(0, 0, d);
		return m;
	}
}
