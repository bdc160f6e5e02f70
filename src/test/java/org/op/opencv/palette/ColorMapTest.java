/*
 * Builds a four-row BGRA image and derives a MatPalette from it. It maps red to lime and the
 * background to black, then copies the ColorMap through its serializable form. Both the live map
 * and the copy must replace colours in the same way.
 */
package org.op.opencv.palette;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;
import org.op.opencv.CvLib;
import org.op.opencv.CvTools;
import org.op.opencv.JMat;
import org.opencv.core.CvType;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;

public class ColorMapTest {

	/** BGRA rows: white background, red, blue, red at half alpha over white. */
	private static final Scalar[] ROWS = { new Scalar(255, 255, 255, 255), new Scalar(0, 0, 255, 255),
			new Scalar(255, 0, 0, 255), new Scalar(128, 128, 255, 255) };

	@Test
	public void paletteColorsAndBackgroundAreMapped() {
		// The native OpenCV library is loaded before the first Mat is created.
		CvLib.loadLibrary();
		JMat src = CvTools.createMat(4, 10, CvType.CV_8UC4);
		for (int r = 0; r < ROWS.length; r++)
			CvTools.createMat(src, new Rect(0, r, 10, 1)).setTo(ROWS[r]);

		// The palette is expected to take white as the background and to leave out the 128,128,255
		// blend. Only red and blue remain, and sorting them by hue (red 0, blue 240) gives a fixed
		// order.
		MatPalette palette = new MatPalette(src);
		assertEquals(Color.WHITE, palette.getBackGround());
		assertEquals(List.of(Color.RED, Color.BLUE), palette.getPalette().stream()
				.sorted((a, b) -> Double.compare(a.getHue(), b.getHue())).toList(), "background and blends left out");

		ColorMap map = new ColorMap(palette);
		map.put(Color.RED, Color.LIME);
		map.mapBackground(Color.BLACK);
		ColorMap restored = ColorMap.fromSerializable(ColorMap.toSerializable(map));
		// The restored map is given the same palette as the live map before it is used for
		// replacement.
		restored.setMatPalette(palette);
		for (ColorMap m : new ColorMap[] { map, restored }) {
			JMat out = new ColorReplacement().replaceColors(src, m);
			assertPixel(out, 0, 0, 0, 0, 255); // background -> black
			assertPixel(out, 1, 0, 255, 0, 255); // red -> green
			assertPixel(out, 2, 255, 0, 0, 255); // blue unmapped
			// Row 3 is BGR 128,128,255, red at half over white. With red mapped to green and white
			// to black, the expected value is about half green over black: 0.5*255 ≈ 127 in the
			// green channel and 0 in the others, within the tolerance of 2.
			assertPixel(out, 3, 0, 127, 0, 255); // half red over white -> half green over black
		}
	}

	private static void assertPixel(JMat m, int row, double... bgra) {
		// Each row holds a single colour, so sampling column 5 of the 10 columns reads that row's
		// colour.
		double[] px = m.get(row, 5);
		for (int i = 0; i < 4; i++)
			assertEquals(bgra[i], px[i], 2, "row " + row + " channel " + i);
	}
}
