/*
 * Holds a fixed list of named looks, each a lambda that chains CvImageAdjustments calls on a Mat
 * in place. Callers list the names in declaration order and look an Effect up by exact name.
 */
package org.op.opencv.effects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The named looks offered by the effect filter, built from CvImageAdjustments.
 */
public class EffectsLibrary {
	/**
	 * The rows give the new B, G and R, in the order colorMatrix expects.
	 */
	private static final double[][] SEPIA = { { 0.131, 0.534, 0.272 }, { 0.168, 0.686, 0.349 }, { 0.189, 0.769, 0.393 } };

	/**
	 * Declaration order is the order getEffectNames returns.
	 */
	private static final List<Effect> EFFECTS = Arrays.asList(
			new Effect("Black & White", m -> CvImageAdjustments.saturation(m, 0)),
			new Effect("Sepia", m -> CvImageAdjustments.colorMatrix(m, SEPIA)),
			new Effect("Vintage", m -> {
				// Toning comes first so that the curve and vignette work on the sepia colours.
				CvImageAdjustments.colorMatrix(m, SEPIA);
				// Maps 0..1 to 0.1..0.9, lifting blacks and dimming whites; for example, 0.5 stays
				// 0.5.
				CvImageAdjustments.applyCurve(m, v -> 0.1 + 0.8 * v);
				CvImageAdjustments.vignette(m, 40);
			}),
			new Effect("Warm", m -> CvImageAdjustments.temperature(m, 50, 0)),
			new Effect("Cold", m -> CvImageAdjustments.temperature(m, -50, 0)),
			new Effect("Vivid", m -> {
				CvImageAdjustments.saturation(m, 1.6);
				CvImageAdjustments.applyCurve(m, EffectsLibrary::sCurve);
			}),
			new Effect("Faded", m -> {
				CvImageAdjustments.saturation(m, 0.6);
				CvImageAdjustments.applyCurve(m, v -> 0.15 + 0.75 * v);
			}),
			new Effect("Noir", m -> {
				CvImageAdjustments.saturation(m, 0);
				// Applying sCurve twice gives stronger contrast than Vivid or Lomo.
				CvImageAdjustments.applyCurve(m, v -> sCurve(sCurve(v)));
				CvImageAdjustments.vignette(m, 60);
			}),
			new Effect("Lomo", m -> {
				CvImageAdjustments.saturation(m, 1.3);
				CvImageAdjustments.applyCurve(m, EffectsLibrary::sCurve);
				CvImageAdjustments.vignette(m, 90);
			}));

	private static double sCurve(double v) {
		// Keeps 0, 0.5 and 1 fixed while pushing other values away from mid-grey. For example,
		// 0.25 becomes 0.25 + 0.6·0.25·0.75·(−1) ≈ 0.194, and 0.75 becomes ≈ 0.806.
		return v + 0.6 * v * (1 - v) * (v - 0.5) * 2;
	}

	/**
	 * Null for an unknown name.
	 */
	public Effect getEffect(String name) {
		// This is a linear, case-sensitive search in which the first match wins.
		for (Effect e : EFFECTS)
			if (e.getName().equals(name))
				return e;
		return null;
	}

	public List<String> getEffectNames() {
		List<String> names = new ArrayList<>();
		for (Effect e : EFFECTS)
			names.add(e.getName());
		return names;
	}
}
