/*
 * Splits a source color into a palette color plus an alpha over the palette's background, and
 * blends two colors with the over operator. calc picks the nearest palette color, then solves for
 * the alpha from average-channel luminance. compose does the reverse step: it layers one color on
 * top of another.
 */
package org.op.opencv.palette;

import javafx.scene.paint.Color;

import org.op.tools.numbers.MathTools;

public class ColorComposite {

	public static ColorComposite calc(final Color source, final MatPalette matPalette, final ColorMap colorMap) {

		// Luminance is weighted by opacity, so a fully transparent source counts as 0.
		double sourceLum = source.getOpacity() * luminance(source);
		double bgLum = 0;
		final Color background;
		if ((background = matPalette.getBackGround()) != null)
			bgLum = background.getOpacity() * luminance(background);
		final Color palette = getPaletteMatch(source, matPalette, colorMap);

		// Solves sourceLum = bgLum + a*(paletteLum - bgLum) for a. For example, background 1.0,
		// palette 0.2 and source 0.6 give a = (0.6-1)/(0.2-1) = 0.5. If the palette and background
		// have equal luminance, the division is skipped and a is 0.
		double a = luminance(palette) - bgLum == 0 //
				? 0
				: (sourceLum - bgLum) / (luminance(palette) - bgLum);

		if (a < 0 || a > 1)
			a = MathTools.clamp(a, 0, 1);

		final Color bg = background == null ? Color.web("#FFFFFF00") : background;

		final Color result = Color.color(palette.getRed(), palette.getGreen(), palette.getBlue(), a);
		return new ColorComposite(bg, result);
	}

	public static Color compose(final Color src, final double sourceAlpha, final Color dst, final double dstAlpha) {

		// Over operator with dst on top. For example, dstAlpha 0.5 and sourceAlpha 1 give 0.5 +
		// 1*0.5 = 1.
		final double outAlpha = dstAlpha + sourceAlpha * (1 - dstAlpha);

		// Both alphas are zero, so the channel sums below would be divided by zero.
		if (outAlpha == 0)
			return Color.TRANSPARENT;

		final double outRed = (dst.getRed()*dstAlpha + src.getRed() * sourceAlpha * (1 - dstAlpha)) / outAlpha;
		final double outBlue = (dst.getBlue()*dstAlpha + src.getBlue() * sourceAlpha * (1 - dstAlpha)) / outAlpha;
		final double outGreen = (dst.getGreen()*dstAlpha + src.getGreen() * sourceAlpha * (1 - dstAlpha))/ outAlpha;

		return Color.color(outRed, outGreen, outBlue, outAlpha);
	}

	public static Color getPaletteMatch(final Color source, final MatPalette matPalette, final ColorMap colorMap) {

		// A source equal in RGB to the background, or a source and background that are both fully
		// transparent, returns the background itself. This happens only when the color map has a
		// background mapping.
		if (matPalette.getBackGround() != null && colorMap.getBgMap() != null
				&& (ColorTools.distRgb(matPalette.getBackGround(), source) == 0.0
						|| matPalette.getBackGround().getOpacity() == 0.0 && source.getOpacity() == 0.0))
			return matPalette.getBackGround();

		Color closest = null;
		// 999 exceeds any difference of two hues in 0–360, so the first palette color always
		// becomes the candidate; an exact hue match returns at once.
		double minDist = 999;
		for (final Color color : matPalette.getPalette()) {
			final double dist;
			if ((dist = ColorTools.distHue(source, color)) == 0)
				return color;
			else if (dist < minDist) {
				minDist = dist;
				closest = color;
			}
		}
		return closest;
	}

	/**
	 * Plain mean of the three channels, in 0–1.
	 */
	private static double luminance(final Color color) {
		return (color.getRed() + color.getBlue() + color.getGreen()) / 3;
	}

	final Color result;

	/**
	 * Only the palette color with its solved alpha is kept; bg is not stored.
	 */
	public ColorComposite(final Color bg, final Color color) {
		result = color;
	}
}
