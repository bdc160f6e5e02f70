package org.op.opencv.effects;

import java.util.function.Consumer;

import org.op.opencv.CvTools;
import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * A named look from the EffectsLibrary.
 */
public class Effect {
	private final String name;
	private final Consumer<Mat> look;

	public Effect(String name, Consumer<Mat> look) {
		this.name = name;
		this.look = look;
	}

	/**
	 * Applies the look to img in place; strength 1 is the full look, 0 leaves img unchanged.
	 */
	public void filter(Mat img, double strength) {
		// Full strength changes img directly, with no copy made.
		if (strength >= 1) {
			look.accept(img);
			return;
		}
		Mat m = CvTools.clone(img);
		look.accept(m);
		// A linear mix of original and look: strength 0.3 keeps 70% of the original and adds 30%
		// of the look.
		Core.addWeighted(img, 1 - strength, m, strength, 0, img);
		CvTools.release(m);
	}

	public String getName() {
		return name;
	}
}
