package org.op.tools.general;

import java.util.Random;

/**
 * Fault injection for tries: throws or hands back null at random, but only when the system
 * property "randomerror" gives a probability above 0 (e.g. -Drandomerror=0.01). Otherwise
 * nothing happens.
 */
public class RandomError
{
	private static final Random random = new Random();

	private static double getProbability()
	{
		try
		{
			// Read on every call, so the property can change at run time; unparsable text turns
			// errors off.
			return Double.parseDouble(System.getProperty("randomerror", "0"));
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	private static boolean hit(double probability)
	{
		// 0 or less never hits; 1 or more always hits, since nextDouble is below 1.
		return probability > 0 && random.nextDouble() < probability;
	}

	/**
	 * Throws a RuntimeException with the configured probability
	 */
	public static void exception()
	{
		if (hit(getProbability())) throw new RuntimeException("RandomError");
	}

	/**
	 * Returns null with the configured probability, else o
	 */
	public static Object makeNull(Object o)
	{
		return makeNull(o, getProbability());
	}

	/**
	 * Returns null with the given probability, else o
	 */
	public static Object makeNull(Object o, double probability)
	{
		// Uses only the given probability, not the property.
		return hit(probability) ? null : o;
	}
}
