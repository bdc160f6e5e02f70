package org.op.tools.threading;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out named thread pools of daemon threads; one pool per name
 */
public class NpThreadPool
{
	private static final NpThreadPool instance = new NpThreadPool();

	public static NpThreadPool getInstance()
	{
		return instance;
	}

	private final HashMap<String, ExecutorService> executors = new HashMap<String, ExecutorService>();

	private NpThreadPool()
	{
	}

	/**
	 * Gets the pool with this name, created with nThreads threads on the first call
	 */
	public synchronized ExecutorService getExecutor(final String name, int nThreads)
	{
		ExecutorService ex = executors.get(name);
		if (ex == null)
		{
			final AtomicInteger count = new AtomicInteger();
			// nThreads counts only on the first call for a name; later calls get the existing pool
			// whatever they pass. The pool has at least one thread.
			ex = Executors.newFixedThreadPool(Math.max(1, nThreads), r -> {
				Thread t = new Thread(r, name + "-" + count.incrementAndGet());
				// Daemon threads don't keep the JVM alive; these pools are never shut down here.
				t.setDaemon(true);
				return t;
			});
			executors.put(name, ex);
		}
		return ex;
	}
}
