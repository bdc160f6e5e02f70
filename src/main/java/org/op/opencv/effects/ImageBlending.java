package org.op.opencv.effects;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Blends a top layer (an image or a flat colour) into a base image in place. Works on 8-bit
 * images with 1, 3 or 4 channels; the base keeps its own alpha.
 */
public class ImageBlending {
	public static final int NORMAL = 0;
	public static final int MULTIPLY = 1;
	public static final int SCREEN = 2;
	public static final int OVERLAY = 3;
	public static final int SOFT_LIGHT = 4;

	/**
	 * Blend mode names, indexed by mode.
	 */
	public static final String[] MODES = { "Normal", "Multiply", "Screen", "Overlay", "Soft light" };

	/**
	 * base = base * (1 - w) + top * w per pixel, with w = mask * opacity (mask row-major, one
	 * weight per pixel, may be null for a flat opacity). The top layer is the image top, or the
	 * flat color when top is null.
	 */
	public void normal(Mat base, Color color, Mat top, float opacity, float[] mask) {
		// When top is null, the flat colour fills a Mat of base's size and type.
		Mat t = top != null ? matchChannels(top, base.channels()) : colorMat(base, color);
		Mat w = null;
		if (mask != null) {
			w = new Mat(base.rows(), base.cols(), CvType.CV_32FC1);
			w.put(0, 0, mask);
			// Opacity is folded into the mask, so mix reads only w in that case.
			if (opacity != 1f)
				Core.multiply(w, new Scalar(opacity), w);
		}
		mix(base, t, opacity, w);
		// Only a converted copy or the colour Mat is released; a top passed in is left to the
		// caller.
		if (t != top)
			CvTools.release(t);
		CvTools.release(w);
	}

	/**
	 * Blends top into base with the given mode (NORMAL .. SOFT_LIGHT) and opacity.
	 */
	public void blend(int mode, Mat base, Mat top, float opacity) {
		Mat t = matchChannels(top, base.channels());
		Mat b32 = new Mat();
		Mat t32 = new Mat();
		// Working in float on 0..1 lets the blend formulas be applied as written.
		base.convertTo(b32, CvType.CV_32F, 1 / 255.0);
		t.convertTo(t32, CvType.CV_32F, 1 / 255.0);
		Mat r = new Mat();
		Mat tmp = new Mat();
		Mat ones = new Mat(b32.size(), b32.type(), Scalar.all(1));
		switch (mode) {
		case MULTIPLY:
			Core.multiply(b32, t32, r);
			break;
		case SCREEN: // 1 - (1-b)(1-t)
			Core.subtract(ones, b32, tmp);
			Core.subtract(ones, t32, r);
			Core.multiply(tmp, r, r);
			Core.subtract(ones, r, r);
			break;
		case OVERLAY: { // b < .5 ? 2bt : 1 - 2(1-b)(1-t)
			Mat lo = new Mat();
			Core.multiply(b32, t32, lo, 2);
			Core.subtract(ones, b32, tmp);
			Core.subtract(ones, t32, r);
			Core.multiply(tmp, r, r, 2);
			Core.subtract(ones, r, r);
			Mat sel = new Mat();
			Core.compare(b32, Scalar.all(0.5), sel, Core.CMP_LT);
			// Where the base is below 0.5, the low formula replaces the high one.
			lo.copyTo(r, sel);
			lo.release();
			sel.release();
			break;
		}
		case SOFT_LIGHT: // (1-2t) b^2 + 2tb
			Core.multiply(b32, b32, tmp);
			// Scaling by -2 in every channel gives r = 1 - 2t per channel once 1 is added.
			Core.multiply(t32, new Scalar(-2, -2, -2, -2), r);
			Core.add(r, ones, r);
			Core.multiply(r, tmp, r);
			Core.multiply(b32, t32, tmp, 2);
			Core.add(r, tmp, r);
			break;
		default:
			t32.copyTo(r);
		}
		// Scaling back by 255 to base's depth saturates anything outside 0..1.
		r.convertTo(r, base.depth(), 255.0);
		if (base.channels() == 4) {
			// keep the base alpha
			List<Mat> chs = new ArrayList<>();
			Core.split(r, chs);
			// The blended alpha is overwritten with the base alpha before mixing.
			Core.extractChannel(base, chs.get(3), 3);
			Core.merge(chs, r);
			CvTools.release(chs);
		}
		mix(base, r, opacity, null);
		if (t != top)
			CvTools.release(t);
		for (Mat m : new Mat[] { b32, t32, r, tmp, ones })
			m.release();
	}

	/**
	 * base = base + (top - base) * weight, with weight the per-pixel w (CV_32FC1) or opacity.
	 */
	private void mix(Mat base, Mat top, float opacity, Mat w) {
		// Full opacity without a mask is a straight copy.
		if (w == null && opacity >= 1f) {
			top.copyTo(base);
			return;
		}
		if (w == null) {
			// A flat opacity is blended directly on the 8-bit data.
			Core.addWeighted(base, 1 - opacity, top, opacity, 0, base);
			return;
		}
		Mat b32 = new Mat();
		Mat t32 = new Mat();
		base.convertTo(b32, CvType.CV_32F);
		top.convertTo(t32, CvType.CV_32F);
		Core.subtract(t32, b32, t32);
		Mat wn = w;
		// The one-channel weight is repeated for each channel so the element-wise multiply matches
		// base.
		if (base.channels() > 1) {
			List<Mat> ws = new ArrayList<>();
			for (int i = 0; i < base.channels(); i++)
				ws.add(w);
			wn = new Mat();
			Core.merge(ws, wn);
		}
		Core.multiply(t32, wn, t32);
		Core.add(b32, t32, b32);
		b32.convertTo(base, base.type());
		if (wn != w)
			wn.release();
		b32.release();
		t32.release();
	}

	private Mat colorMat(Mat base, Color c) {
		// A grey base gets the average of R, G and B. Colour bases get B, G, R and the colour's
		// alpha, and a 3-channel Mat ignores the fourth value.
		Scalar s = base.channels() == 1 ? new Scalar((c.getRed() + c.getGreen() + c.getBlue()) / 3.0)
				: new Scalar(c.getBlue(), c.getGreen(), c.getRed(), c.getAlpha());
		return CvTools.createMat(base.size(), base.type(), s);
	}

	/**
	 * The image itself when its channel count matches, else a converted copy.
	 */
	private Mat matchChannels(Mat m, int channels) {
		if (m.channels() == channels)
			return m;
		int code;
		if (channels == 1)
			code = m.channels() == 4 ? Imgproc.COLOR_BGRA2GRAY : Imgproc.COLOR_BGR2GRAY;
		else if (channels == 3)
			code = m.channels() == 4 ? Imgproc.COLOR_BGRA2BGR : Imgproc.COLOR_GRAY2BGR;
		else
			code = m.channels() == 3 ? Imgproc.COLOR_BGR2BGRA : Imgproc.COLOR_GRAY2BGRA;
		// This is a new Mat; callers release it when it differs from the input.
		return CvTools.convertColorMode(m, code);
	}
}
