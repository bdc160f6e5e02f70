/*
 * Holds one public boolean per job part, plus one for the output settings, each telling whether a
 * copy transfers that group; all start off and can be copied flag by flag from another choice or
 * set together.
 */
package org.op.video.job.copypaste;

/**
 * Which groups of settings a copy transfers: one flag per job part, plus the output settings.
 */
public class SettingsCopyChoice {
	public boolean color, colorMap, effect, fisheye, flicker, maskedOverlay, noise, rotateCrop, roundedCorners, shake,
			sharpen, speed, text, tiltShift, watermark, output;

	public SettingsCopyChoice() {
	}

	/**
	 * c must not be null; a new flag needs a line here as well as in setAll, or copies drop it.
	 */
	public SettingsCopyChoice(SettingsCopyChoice c) {
		color = c.color;
		colorMap = c.colorMap;
		effect = c.effect;
		fisheye = c.fisheye;
		flicker = c.flicker;
		maskedOverlay = c.maskedOverlay;
		noise = c.noise;
		rotateCrop = c.rotateCrop;
		roundedCorners = c.roundedCorners;
		shake = c.shake;
		sharpen = c.sharpen;
		speed = c.speed;
		text = c.text;
		tiltShift = c.tiltShift;
		watermark = c.watermark;
		output = c.output;
	}

	public void setAll(boolean all) {
		color = colorMap = effect = fisheye = flicker = maskedOverlay = noise = rotateCrop = roundedCorners = shake = sharpen = speed = text = tiltShift = watermark = output = all;
	}
}
