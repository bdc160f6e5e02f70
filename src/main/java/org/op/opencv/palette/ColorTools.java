/*
 * Static helpers that convert between OpenCV BGR(A) pixel values and JavaFX colors, measure color
 * distance and count the colors of a mat.
 */
package org.op.opencv.palette;

import java.util.List;

import javafx.scene.paint.Color;

import org.opencv.core.Mat;

public class ColorTools {

	/**
	 * Keeps RGB and sets alpha to 1.
	 */
	public static Color cloneRgbFullAlpha(final Color color) {
		return Color.color(color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * With rgbOnly, a color that matches in RGB but differs in opacity also counts as contained.
	 */
	public static boolean contains(final List<Color> colors, final Color color, final boolean rgbOnly) {
		for (final Color c : colors)
			if (c.equals(color) || rgbOnly && equalsRgb(c, color))
				return true;
		return false;
	}

	public static double distHue(final Color c1, final Color c2) {
		// Absolute difference of hue angles in degrees.
		return Math.abs(c1.getHue() - c2.getHue());
	}

	public static double distRgb(final Color c1, final Color c2) {
		final double dR = c1.getRed() - c2.getRed();
		final double dB = c1.getBlue() - c2.getBlue();
		final double dG = c1.getGreen() - c2.getGreen();
		// Euclidean distance in the 0–1 RGB cube, ranging from 0 to sqrt(3).
		return Math.sqrt(dR*dR + dB*dB + dG*dG);
	}

	/**
	 * Exact comparison of the double channels; opacity is ignored.
	 */
	public static boolean equalsRgb(final Color c1, final Color c2) {
		if (c1.getRed() == c2.getRed() && c1.getBlue() == c2.getBlue() && c1.getGreen() == c2.getGreen())
			return true;
		return false;
	}

	public static byte[] getBgraArr(final Color c) {
		final byte[] bgra = new byte[4];
		// Scaling to 0–255 then truncating maps 0.5 to 127. Values above 127 appear negative as
		// Java bytes but keep the same bit pattern.
		bgra[0] = (byte) (int) (255 * c.getBlue());
		bgra[1] = (byte) (int) (255 * c.getGreen());
		bgra[2] = (byte) (int) (255 * c.getRed());
		bgra[3] = (byte) (int) (255 * c.getOpacity());
		return bgra;
	}

	public static byte[] getBgrArr(final Color c) {
		final byte[] bgra = getBgraArr(c);
		return new byte[] { bgra[0], bgra[1], bgra[2] };
	}

	/**
	 * OpenCV pixel values arrive as B, G, R and optionally A, in 0–255. Alpha is rescaled to 0–1
	 * (128 gives about 0.502), and three-channel pixels are opaque.
	 */
	public static Color getColor(final double[] values) {
		final int r = (int) values[2];
		final int g = (int) values[1];
		final int b = (int) values[0];
		double a = 1;
		if (values.length == 4)
			a = values[3] / 255;
		return Color.rgb(r, g, b, a);
	}

	public static MatColors getMatColors(final Mat mat) {
		final MatColors matColors = new MatColors(mat);
		// Counts each pixel of the mat, column by column.
		for (int col = 0; col < mat.cols(); col++)
			for (int row = 0; row < mat.rows(); row++)
				matColors.put(mat.get(row, col));
		return matColors;
	}
}
