package org.op.tools.threading;

import java.util.concurrent.Semaphore;

/**
 * Semaphore helpers
 */
public class SemaphoreTools
{
	/**
	 * Acquires a permit; false when interrupted while waiting (the interrupt flag is kept)
	 */
	public static boolean acquire(Semaphore s)
	{
		try
		{
			s.acquire();
			return true;
		} catch (InterruptedException ex) {
			// Restore the flag that InterruptedException cleared, so callers further up still see
			// the interrupt.
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
