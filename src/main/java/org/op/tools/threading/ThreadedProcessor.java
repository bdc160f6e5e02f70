package org.op.tools.threading;

import org.op.tools.logging.Logger;

/**
 * Processes the items given to it on a named pool of getThreadPoolSize() threads
 */
public abstract class ThreadedProcessor
{
	private volatile int generation = 0;

	/**
	 * Processes one item
	 * @return whether it succeeded
	 */
	protected abstract boolean doProcess(Object item);

	protected abstract String getThreadPoolName();

	protected abstract int getThreadPoolSize();

	/**
	 * Queues the item for processing
	 */
	public void add(final Object item)
	{
		// Capture the generation at queueing time. reset bumps it, so tasks queued earlier skip
		// doProcess when they run.
		final int gen = generation;
		NpThreadPool.getInstance().getExecutor(getThreadPoolName(), getThreadPoolSize()).execute(() -> {
			try
			{
				if (gen == generation && !doProcess(item)) Logger.getLogger().log("Not processed: " + item);
			} catch (Throwable ex) {
				// Catch everything, so that a failing item is only logged and the next one still
				// runs.
				Logger.getLogger().log(ex);
			}
		});
	}

	/**
	 * Drops the items not yet processed
	 */
	public void reset()
	{
		generation++;
	}
}
