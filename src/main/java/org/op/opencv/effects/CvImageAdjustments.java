package org.op.opencv.effects;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import org.op.opencv.CvTools;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Colour adjustments on 8-bit BGR or BGRA images, done in place; alpha is left as it is.
 */
public class CvImageAdjustments {

	/**
	 * Maps every colour channel value v (0..1) through f (result clamped to 0..1).
	 */
	public static void applyCurve(Mat m, DoubleUnaryOperator f) {
		// The table has as many channels as m, so Core.LUT maps each channel through its own
		// column.
		Mat lut = new Mat(1, 256, CvType.CV_8UC(m.channels()));
		byte[] row = new byte[256 * m.channels()];
		for (int i = 0; i < 256; i++) {
			// The curve's output is clamped, so f may return values outside 0..1.
			double v = Math.max(0, Math.min(1, f.applyAsDouble(i / 255.0)));
			for (int c = 0; c < m.channels(); c++)
				row[i * m.channels() + c] = (byte) (c == 3 ? i : (int) Math.round(v * 255));
		}
		lut.put(0, 0, row);
		Core.LUT(m, lut, m);
		lut.release();
	}

	/**
	 * Multiplies each BGR pixel by the 3x3 matrix (rows give the new B, G, R).
	 */
	public static void colorMatrix(Mat m, double[][] bgr) {
		int n = m.channels();
		if (n < 3)
			return;
		// The matrix is n by n so a fourth channel has its own row. Setting 1 at [3][3] passes
		// alpha through.
		Mat k = Mat.zeros(n, n, CvType.CV_32F);
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++)
				k.put(r, c, bgr[r][c]);
		if (n == 4)
			k.put(3, 3, 1.0);
		Core.transform(m, m, k);
		k.release();
	}

	/**
	 * s = 0 gives grey, 1 leaves the image, above 1 makes colours stronger.
	 */
	public static void saturation(Mat m, double s) {
		// Luma weights in B, G, R order, matching the channel order of the Mat.
		double[] w = { 0.114, 0.587, 0.299 };
		double[][] k = new double[3][3];
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++)
				k[r][c] = (1 - s) * w[c] + (r == c ? s : 0);
		colorMatrix(m, k);
	}

	/**
	 * temp above 0 warms (more red, less blue), below 0 cools; tint above 0 adds magenta, below
	 * 0 green. Both range about -50..50.
	 */
	public static void temperature(Mat m, int temp, int tint) {
		// For example, temp 50 gives t = 0.25, so red is multiplied by 1.25 and blue by 0.75. Tint
		// scales green by 1 - g and shares g between blue and red.
		double t = temp / 50.0 * 0.25;
		double g = tint / 50.0 * 0.25;
		colorMatrix(m, new double[][] { { 1 - t + g / 2, 0, 0 }, { 0, 1 - g, 0 }, { 0, 0, 1 + t + g / 2 } });
	}

	/**
	 * Luminance (0..1) of each pixel as a CV_32FC1 Mat.
	 */
	private static Mat luminance(Mat m) {
		Mat grey = new Mat();
		if (m.channels() == 1)
			m.copyTo(grey);
		else
			Imgproc.cvtColor(m, grey, m.channels() == 4 ? Imgproc.COLOR_BGRA2GRAY : Imgproc.COLOR_BGR2GRAY);
		// The grey values are scaled to 0..1 so the weights below stay within 0..1.
		grey.convertTo(grey, CvType.CV_32F, 1 / 255.0);
		return grey;
	}

	/**
	 * Tints the dark parts towards the shadow colour and the bright parts towards the highlight
	 * colour; strengths 0..100.
	 */
	public static void splitToning(Mat m, Color shadow, int shadowStrength, Color highlight, int highlightStrength) {
		if (m.channels() < 3 || (shadowStrength == 0 && highlightStrength == 0))
			return;
		Mat lum = luminance(m);
		Mat inv = new Mat();
		// inv = 1 - luminance, i.e. darkness, which drives the shadow tint.
		Core.subtract(new Mat(lum.size(), lum.type(), Scalar.all(1)), lum, inv);
		ImageBlending ib = new ImageBlending();
		// weight: squared darkness for shadows, squared brightness for highlights, at most 0.6
		tint(ib, m, shadow, inv, shadowStrength);
		tint(ib, m, highlight, lum, highlightStrength);
		lum.release();
		inv.release();
	}

	private static void tint(ImageBlending ib, Mat m, Color c, Mat weight, int strength) {
		if (strength == 0)
			return;
		Mat w = new Mat();
		// At strength 100, a fully dark pixel gets a shadow weight of 0.6; at strength 50 it gets
		// 0.3.
		Core.multiply(weight, weight, w, 0.6 * strength / 100.0);
		float[] arr = new float[(int) w.total()];
		w.get(0, 0, arr);
		// One weight per pixel in row-major order, as normal expects for its mask.
		ib.normal(m, c, null, 1f, arr);
		w.release();
	}

	/**
	 * Darkens (amount above 0) or lightens (below 0) towards the corners; amount about
	 * -100..100.
	 */
	public static void vignette(Mat m, int amount) {
		if (amount == 0)
			return;
		int rows = m.rows(), cols = m.cols();
		float[] f = new float[rows * cols];
		double cx = cols / 2.0, cy = rows / 2.0;
		double k = amount / 100.0;
		for (int r = 0; r < rows; r++) {
			// dx and dy run from -1 to 1 across the frame. d2 is 0 at the centre, 0.5 at the edge
			// midpoints and 1 at the corners.
			double dy = (r - cy) / cy;
			for (int c = 0; c < cols; c++) {
				double dx = (c - cx) / cx;
				double d2 = (dx * dx + dy * dy) / 2;
				// With amount 100, corners are multiplied by 0.2. Negative amounts brighten them,
				// and the factor never drops below 0.
				f[r * cols + c] = (float) Math.max(0, 1 - k * d2 * d2 * 0.8);
			}
		}
		Mat g = new Mat(rows, cols, CvType.CV_32FC1);
		g.put(0, 0, f);
		List<Mat> gs = new ArrayList<>();
		for (int i = 0; i < m.channels(); i++)
			gs.add(i == 3 ? new Mat(rows, cols, CvType.CV_32FC1, Scalar.all(1)) : g);
		Mat gn = new Mat();
		Core.merge(gs, gn);
		Mat m32 = new Mat();
		// The product is taken in float and converted back once, so the 8-bit result saturates
		// instead of wrapping.
		m.convertTo(m32, CvType.CV_32F);
		Core.multiply(m32, gn, m32);
		m32.convertTo(m, m.type());
		CvTools.release(gs);
		gn.release();
		m32.release();
	}
}
