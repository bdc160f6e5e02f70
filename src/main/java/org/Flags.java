package org;

/**
 * This class holds 6 flag bits that can be modified independently.
 */
public final class Flags {
	/**
	 * Plain public fields with no accessors, so each flag can be set or cleared on its own.
	 */
	public boolean flag1 = false;
	public boolean flag2 = false;
	public boolean flag3 = false;
	public boolean flag4 = false;
	public boolean flag5 = false;
	public boolean flag6 = false;
}
