package org.op.tools.threading.pipeline;

import org.op.tools.logging.Logger;

/**
 * A pipeline stage: getNrOfThreads() threads take the elements of the in queue and process them;
 * process hands results on with addToOutQueue. When the in queue is closed and drained,
 * finishProcessing runs and the out queue is closed. An error returned (or thrown) by process
 * stops the stage and cancels its queues, and so the whole pipeline.
 */
public abstract class QueueProcessor
{
	protected OrderedQueue inQueue = null;
	protected OrderedQueue outQueue;

	/**
	 * True once every element of the in queue was processed
	 */
	protected volatile boolean isInQueueProcessed = false;

	private volatile boolean cancelled = false;
	private volatile boolean started = false;
	private volatile boolean finished = false;
	private volatile Throwable error = null;
	private int runningThreads = 0;
	private final Object takeLock = new Object();

	/**
	 * @param outQueue  where the results go; may be null (then set later, or the stage is the last)
	 */
	public QueueProcessor(OrderedQueue outQueue)
	{
		this.outQueue = outQueue;
	}

	public void setInQueue(OrderedQueue inQueue)
	{
		this.inQueue = inQueue;
	}

	public void setOutQueue(OrderedQueue outQueue)
	{
		this.outQueue = outQueue;
	}

	public OrderedQueue getOutQueue()
	{
		return outQueue;
	}

	/**
	 * Called once after the last element was processed (also after a cancel), e.g. to hand on
	 * elements the stage still holds
	 */
	protected abstract void finishProcessing();

	protected abstract int getNrOfThreads();

	/**
	 * Name of the stage's threads
	 */
	protected abstract String getThreadPoolName();

	/**
	 * Processes one element
	 * @return null on success, else the error (which stops the stage)
	 */
	protected abstract Throwable process(QueueElement element);

	/**
	 * Hands the element on to the out queue (dropped when the stage has none)
	 */
	protected void addToOutQueue(QueueElement e)
	{
		if (outQueue != null) outQueue.put(e);
	}

	/**
	 * Starts the stage's threads (once)
	 */
	public synchronized void start()
	{
		if (started) return;
		started = true;
		// Use at least one thread, so that threadDone, finishProcessing and the out queue's close
		// always run.
		int n = Math.max(1, getNrOfThreads());
		runningThreads = n;
		for (int i = 0; i < n; i++)
		{
			Thread t = new Thread(this::work, getThreadPoolName() + "-" + i);
			t.setDaemon(true);
			t.start();
		}
	}

	private void work()
	{
		try
		{
			while (!cancelled && error == null)
			{
				// With no in queue the thread ends at once; threadDone still runs in finally.
				if (inQueue == null) break;
				if (outQueue != null && outQueue.isCancelled())
				{
					// a later stage stopped: stop the earlier ones too
					inQueue.cancel();
					break;
				}
				QueueElement e;
				// taking and announcing together keeps the out queue's order right with several threads
				synchronized (takeLock)
				{
					e = inQueue.take();
					if (e != null && outQueue != null) outQueue.announce(e.getQueueIndex());
				}
				if (e == null) break;
				Throwable t;
				try
				{
					t = process(e);
				} catch (Throwable ex) {
					t = ex;
				}
				if (t != null) fail(t);
			}
		} finally {
			threadDone();
		}
	}

	private void threadDone()
	{
		synchronized (this)
		{
			// Only the last thread to end finishes the stage; the others return here.
			if (--runningThreads > 0) return;
		}
		// A cancelled in queue means an earlier stage failed or the pipeline was cancelled, so the
		// out queue is cancelled rather than closed.
		boolean ok = !cancelled && error == null && (inQueue == null || !inQueue.isCancelled());
		if (ok) isInQueueProcessed = true;
		try
		{
			// This runs even after a cancel. If it fails itself, the close turns into a cancel.
			finishProcessing();
		} catch (Throwable ex) {
			fail(ex);
			ok = false;
		}
		if (ok)
		{
			// Closing lets the next stage drain what is left and then end.
			if (outQueue != null) outQueue.close();
		}
		else
		{
			if (inQueue != null) inQueue.cancel();
			if (outQueue != null) outQueue.cancel();
		}
		// This is set last, so isFinished true means the queues are already closed or cancelled.
		finished = true;
	}

	private void fail(Throwable t)
	{
		// Keep the first error; later ones are only logged.
		if (error == null) error = t;
		Logger.getLogger().log(t);
		// Cancelling both queues wakes this stage's other threads and the threads of the
		// neighbouring stages.
		if (inQueue != null) inQueue.cancel();
		if (outQueue != null) outQueue.cancel();
	}

	/**
	 * Stops the stage: its queues are cancelled
	 */
	public void cancel()
	{
		cancelled = true;
		if (inQueue != null) inQueue.cancel();
		if (outQueue != null) outQueue.cancel();
	}

	/**
	 * Gets the error that stopped the stage, null if none
	 */
	public Throwable getError()
	{
		return error;
	}

	/**
	 * Whether all of the stage's threads ended
	 */
	public boolean isFinished()
	{
		return finished;
	}
}
