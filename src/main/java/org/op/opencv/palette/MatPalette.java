/*
 * Derives a reduced palette from a mat. It keeps each dominant color at full opacity, then drops
 * the background and any color that a translucent palette color over the background can reproduce.
 * The constructor runs these steps in order, and collectPalette must come before both removals.
 */
package org.op.opencv.palette;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;
import org.opencv.core.Mat;

public class MatPalette {

	private final Mat        mat;
	private final MatColors  colors;
	private final Color      background;
	private final List<Color> palette;

	public MatPalette(final Mat mat) {
		this.mat = mat;
		colors = ColorTools.getMatColors(this.mat);
		System.out.println(colors.toString());
		// The top-left pixel is taken as the background.
		background = ColorTools.getColor(this.mat.get(0, 0));
		palette = collectPalette();
		removeBackground();

		removeComposed();
	}

	private void removeComposed() {

		// Only a background with some opacity can produce composed colors; with a transparent one
		// this step is skipped.
		if (background != null && background.getOpacity() > 0) {
			final List<Color> composed = new ArrayList<>();
			for (final Color color : palette)
				for (final Color compBase : palette)
					if (color != compBase)
						for (double alpha = 0; alpha <= 1; alpha += 0.00392156862745098) { // 1/255

							// compose(background, 1, compBase, alpha) draws compBase at alpha over
							// the background, giving alpha 1 like the palette entries. A match on
							// the string form, rounded to 8 bits per channel, marks color as a
							// blend.
							final Color comp = ColorComposite.compose(background, 1, compBase, alpha);
							if (comp.toString().equals(color.toString())) {
								JavaApplication.log("Removing from palette: " + color + ". Obtained from "
										+ compBase + " with a=" + StringTools.toString(alpha, 2) + " on BG " + background);
								composed.add(color);
							}
						}
			// Removal happens after the loops because the palette is being iterated.
			palette.removeAll(composed);
		}
	}

	private List<Color> collectPalette() {
		final List<Color> palette = new ArrayList<>();
		for (final Color c : colors.counts.keySet())
			if (colors.isDominant(c))
				if (!ColorTools.contains(palette, c, true))
					palette.add(ColorTools.cloneRgbFullAlpha(c));
		return palette;
	}

	public Color getBackGround() {
		return background;
	}

	public List<Color> getPalette() {
		return palette;
	}

	/**
	 * Matches by RGB only, since palette entries are opaque while the background may not be.
	 */
	private void removeBackground() {
		if (background != null) {
			final List<Color> removeList = new ArrayList<>();
			for (final Color color : palette)
				if (ColorTools.equalsRgb(background, color))
					removeList.add(color);
			palette.removeAll(removeList);
		}
	}
}
