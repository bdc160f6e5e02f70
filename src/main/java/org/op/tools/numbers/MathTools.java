package org.op.tools.numbers;

/**
 * Number helpers
 */
public class MathTools
{
	/**
	 * Tolerance of {@link #equals(double, double)}
	 */
	private static final double EPSILON = 1e-6;

	/**
	 * Compares two doubles within a small tolerance
	 */
	public static boolean equals(double a, double b)
	{
		// The tolerance is absolute, so it means little for very large or very small values.
		return Math.abs(a - b) < EPSILON;
	}

	public static double clamp(double v, double min, double max)
	{
		// If min is above max, the result is always min.
		return Math.max(min, Math.min(max, v));
	}

	public static int clamp(int v, int min, int max)
	{
		return Math.max(min, Math.min(max, v));
	}

	/**
	 * Rounds the value to the nearest multiple (at least one multiple)
	 */
	public static int getAsMultipleOf(int value, int multiple)
	{
		// E.g. 50 with multiple 16: 3.125 rounds to 3, giving 48; 24 gives 1.5, which rounds to 2,
		// giving 32; 5 gives 0, which is raised to 16.
		int m = Math.round((float) value / multiple) * multiple;
		return Math.max(m, multiple);
	}
}
