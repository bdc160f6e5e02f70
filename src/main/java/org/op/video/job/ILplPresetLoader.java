package org.op.video.job;

import org.op.video.job.presets.Preset;

/**
 * Looks up a preset of the preset library by name.
 */
public interface ILplPresetLoader {
	/**
	 * Looks a preset up by its name in the library.
	 */
	Preset getLplPreset(String presetName);
}
