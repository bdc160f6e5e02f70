package org.op.tools.threading;

/**
 * Thread helpers
 */
public class ThreadTools
{
	/**
	 * Sleep of {@link #sleep()}
	 */
	private static final long SHORT_SLEEP_MS = 10;

	/**
	 * Sleeps; false when interrupted (the interrupt flag is kept)
	 */
	public static boolean sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
			return true;
		} catch (InterruptedException ex) {
			// Restore the flag that InterruptedException cleared, so callers further up still see
			// the interrupt.
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * Sleeps a short fixed time; false when interrupted
	 */
	public static boolean sleep()
	{
		return sleep(SHORT_SLEEP_MS);
	}

	/**
	 * Runs the runnable in a new daemon thread
	 */
	public static Thread runInThread(Runnable r)
	{
		Thread t = new Thread(r);
		// This must be set before start; a daemon thread doesn't keep the JVM from exiting.
		t.setDaemon(true);
		t.start();
		return t;
	}
}
