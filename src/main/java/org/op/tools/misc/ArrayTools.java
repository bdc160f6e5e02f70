package org.op.tools.misc;

import java.util.Arrays;
import java.util.Objects;

/**
 * Array helpers
 */
public class ArrayTools
{
	/**
	 * Whether the array holds an element equal to o; a null array holds nothing
	 */
	public static <T> boolean contains(T[] arr, T o)
	{
		if (arr == null) return false;
		for (T t : arr)
		{
			// Objects.equals lets a null element match a null o.
			if (Objects.equals(t, o)) return true;
		}
		return false;
	}

	/**
	 * Null-safe element-wise comparison
	 */
	public static boolean equals(float[] a, float[] b)
	{
		// Two null arrays are equal; a null and a non-null array are not.
		return Arrays.equals(a, b);
	}
}
