package org.op.opencv.track;

import java.io.Serializable;

import org.op.tools.numbers.MathTools;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Rigid 2D transform: rotation by a (radians) about the origin, then translation by x, y. The
 * affine matrix is [cos a, -sin a, x; sin a, cos a, y].
 */
public class Trans2D implements Serializable {
	private static final long serialVersionUID = 1L;

	private final double x;
	private final double y;
	private final double a;

	public Trans2D(double x, double y, double a) {
		this.x = x;
		this.y = y;
		this.a = a;
	}

	/**
	 * Copy of t with each component limited to plus or minus the matching component of limit,
	 * so a correction never moves or turns the frame further than the limit allows.
	 */
	public Trans2D(Trans2D t, Trans2D limit) {
		// A negative limit counts as its absolute value, e.g. x 5 with limit -2 gives 2.
		this(clamp(t.x, limit.x), clamp(t.y, limit.y), clamp(t.a, limit.a));
	}

	private static double clamp(double v, double limit) {
		return MathTools.clamp(v, -Math.abs(limit), Math.abs(limit));
	}

	public double getA() {
		return a;
	}

	/**
	 * 2x3 CV_64F matrix for warpAffine.
	 */
	public Mat getMat() {
		// Each call allocates a new native Mat, which the caller owns.
		Mat m = new Mat(2, 3, CvType.CV_64F);
		double c = Math.cos(a);
		double s = Math.sin(a);
		m.put(0, 0, c, -s, x, s, c, y);
		return m;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	/**
	 * The transform that undoes this one.
	 */
	public Trans2D inv() {
		double c = Math.cos(a);
		double s = Math.sin(a);
		// Example: a pi/2, x 1, y 0 inverts to x 0, y 1, a -pi/2, which maps (1, 0) back to the
		// origin.
		return new Trans2D(-(c * x + s * y), -(-s * x + c * y), -a);
	}
}
