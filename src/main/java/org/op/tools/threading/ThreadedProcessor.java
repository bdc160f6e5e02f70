package org.op.tools.threading;

import org.op.tools.logging.Logger;

/**
 * Processes the items given to it on a named pool of getThreadPoolSize() threads
 */
public abstract class ThreadedProcessor
{
	private int generation = 0;
	private int pending = 0;
	private boolean allSucceeded = true;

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
	public synchronized void add(final Object item)
	{
		final int gen = generation;
		pending++;
		NpThreadPool.getInstance().getExecutor(getThreadPoolName(), getThreadPoolSize()).execute(() -> {
			boolean ok = false;
			try
			{
				if (isGeneration(gen)) ok = doProcess(item);
				else ok = true;
			} catch (Throwable ex) {
				Logger.getLogger().log(ex);
			} finally {
				itemDone(gen, ok);
			}
		});
	}

	private synchronized boolean isGeneration(int gen)
	{
		return gen == generation;
	}

	private synchronized void itemDone(int gen, boolean ok)
	{
		if (gen != generation) return;
		if (!ok) allSucceeded = false;
		pending--;
		notifyAll();
	}

	/**
	 * Waits until every queued item was processed
	 * @return whether all succeeded (false also when interrupted)
	 */
	public synchronized boolean waitFinished()
	{
		try
		{
			while (pending > 0) wait();
			return allSucceeded;
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * Drops the items not yet processed and forgets the results
	 */
	public synchronized void reset()
	{
		generation++;
		pending = 0;
		allSucceeded = true;
		notifyAll();
	}
}
