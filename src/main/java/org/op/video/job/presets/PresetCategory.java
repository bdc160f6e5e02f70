/*
 * Names a preset category; equality and hash go by the name alone, and String.valueOf keeps a null
 * name from throwing.
 */
package org.op.video.job.presets;

/**
 * The category a preset is listed under.
 */
public class PresetCategory {
	private final String name;

	public PresetCategory(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PresetCategory && String.valueOf(name).equals(((PresetCategory) o).name);
	}

	@Override
	public int hashCode() {
		return String.valueOf(name).hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
