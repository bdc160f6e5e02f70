/*
 * Computes auto levels from a brightness histogram: histogram counts an 8-bit image's grey levels
 * into 256 bins, and fromHistogram turns such counts into min, mid and max as bin positions
 * divided by the last bin index.
 */
package org.op.video.analyzer;

import java.io.Serializable;
import java.util.Collections;

import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.imgproc.Imgproc;

/**
 * Auto levels on the 0..1 scale, taken from a brightness histogram: min and max clip 0.5% of the
 * pixels at each end, mid is the median.
 */
public class MinMax implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final double CLIP = 0.005;

	public double min;
	public double mid;
	public double max;

	public MinMax(double min, double mid, double max) {
		this.min = min;
		this.mid = mid;
		this.max = max;
	}

	/**
	 * Null for an empty histogram.
	 */
	public static MinMax fromHistogram(long[] hist) {
		long total = 0;
		for (long v : hist)
			total += v;
		if (total == 0)
			return null;
		// Each percentile is the first bin whose running count reaches that fraction of all
		// pixels; with 1000 pixels, lo is the bin where the count first reaches 5.
		int lo = percentile(hist, total, CLIP);
		int md = percentile(hist, total, 0.5);
		int hi = percentile(hist, total, 1 - CLIP);
		// When lo and hi coincide or cross, hi moves one bin up within the array, so max exceeds
		// min for two or more bins.
		if (hi <= lo)
			hi = Math.min(hist.length - 1, lo + 1);
		md = Math.max(lo, Math.min(hi, md));
		double n = hist.length - 1;
		return new MinMax(lo / n, md / n, hi / n);
	}

	private static int percentile(long[] hist, long total, double p) {
		long sum = 0;
		for (int i = 0; i < hist.length; i++) {
			sum += hist[i];
			if (sum >= total * p)
				return i;
		}
		return hist.length - 1;
	}

	/**
	 * 256-bin brightness histogram of an 8-bit image.
	 */
	public static long[] histogram(Mat image) {
		Mat lum = image;
		if (image.channels() > 1) {
			lum = new Mat();
			// Four channels are read as BGRA, any other multi-channel input as BGR.
			Imgproc.cvtColor(image, lum, image.channels() == 4 ? Imgproc.COLOR_BGRA2GRAY : Imgproc.COLOR_BGR2GRAY);
		}
		Mat hist = new Mat();
		Imgproc.calcHist(Collections.singletonList(lum), new MatOfInt(0), new Mat(), hist, new MatOfInt(256), new MatOfFloat(0f, 256f));
		long[] h = new long[256];
		for (int i = 0; i < 256; i++)
			h[i] = Math.round(hist.get(i, 0)[0]);
		if (lum != image)
			lum.release();
		hist.release();
		return h;
	}
}
