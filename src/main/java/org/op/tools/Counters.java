package org.op.tools;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Global debug counters, e.g. created against released Mats to spot leaks
 */
public class Counters
{
	public static final String COUNT_MAT_CREATED = "mat_created";
	public static final String COUNT_MAT_RELEASED = "mat_released";

	private static final ConcurrentHashMap<String, AtomicLong> counters = new ConcurrentHashMap<String, AtomicLong>();

	/**
	 * Increments the counter with the given name by one
	 * @param key
	 */
	public static void inc(String key)
	{
		// computeIfAbsent is atomic here, so concurrent first increments of a new key are all
		// counted.
		counters.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
	}
}
