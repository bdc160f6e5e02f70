/*
 * Tallies how many pixels of a mat have each color and reports which colors are dominant. Colors
 * are added one pixel at a time through put, and isDominant and toString compare each count with
 * the mat's pixel total.
 */
package org.op.opencv.palette;

import java.util.HashMap;

import javafx.scene.paint.Color;

import org.op.tools.misc.StringTools;
import org.opencv.core.Mat;

public class MatColors {

	/**
	 * A percentage, not a fraction: a color needs at least 0.1% of the pixels, e.g. 100 of
	 * 100,000, to be dominant.
	 */
	public static final double            PCT_THRESH = 0.1;
	private final Mat                     mat;
	/**
	 * Keys use full Color equality, opacity included.
	 */
	final HashMap<Color, Long>            counts     = new HashMap<Color, Long>();

	public MatColors(final Mat mat) {
		this.mat = mat;
	}

	public long getCount(final Color color) {
		return counts.get(color);
	}

	public long getCount(final double[] cv) {
		return getCount(ColorTools.getColor(cv));
	}

	final boolean isDominant(final Color color) {
		final long total = mat.rows() * mat.cols();
		final double pct = 100.0 * counts.get(color) / total;
		if (pct >= PCT_THRESH)
			return true;
		return false;
	}

	public void put(final Color color) {
		// The first sighting starts the count at zero, then each call adds one.
		if (!counts.containsKey(color))
			counts.put(color, new Long(0));
		counts.put(color, counts.get(color) + 1);
	}

	public void put(final double[] cv) {
		final Color color = ColorTools.getColor(cv);
		put(color);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		final long total = mat.rows() * mat.cols();
		sb.append("Palette:\n");

		long sum = 0;
		// Counts colors below the threshold; they are added to the sum but not printed.
		int nLost = 0;
		for (final Color c : counts.keySet()) {
			final Long count = counts.get(c);
			final double pct = 100.0 * count / total;
			sum += count;
			if (isDominant(c)) {
				sb.append("  ");
				sb.append(c.toString());
				sb.append(": ");
				sb.append(count.toString());
				sb.append(", ");
				sb.append(StringTools.toString(pct, 2));
				sb.append("%");
				sb.append("\n");
			}
			else
				nLost++;
		}

		sb.append("Total: ")
				.append(sum)
				.append("  / ")
				.append(total)
				.append(", ")
				.append(nLost)
				.append(" colors not listed.\n");

		return sb.toString();
	}
}
