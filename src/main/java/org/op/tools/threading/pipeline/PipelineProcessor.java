package org.op.tools.threading.pipeline;

import java.util.ArrayList;
import java.util.List;

/**
 * A chain of stages: each stage's out queue is the next one's in queue. The feeder puts the
 * elements into getInQueue() and closes it; the results of the last stage come out of
 * getOutQueue().
 */
public class PipelineProcessor
{
	/**
	 * Capacity of the queues between the stages
	 */
	private static final int QUEUE_CAPACITY = 8;

	private final List<QueueProcessor> stages = new ArrayList<QueueProcessor>();
	private OrderedQueue inQueue = null;

	public PipelineProcessor()
	{
	}

	/**
	 * Appends the stage to the chain
	 */
	public synchronized void add(QueueProcessor stage)
	{
		OrderedQueue q;
		if (stages.isEmpty())
		{
			// The first stage reads from the queue the feeder puts into.
			q = getInQueue();
		}
		else
		{
			QueueProcessor last = stages.get(stages.size() - 1);
			q = last.getOutQueue();
			// Reuse an out queue the previous stage already has; otherwise link the two stages
			// with a new one.
			if (q == null)
			{
				q = new OrderedQueue(QUEUE_CAPACITY);
				last.setOutQueue(q);
			}
		}
		stage.setInQueue(q);
		stages.add(stage);
	}

	/**
	 * Gets the first stage's in queue, where the feeder puts the elements
	 */
	public synchronized OrderedQueue getInQueue()
	{
		if (inQueue == null) inQueue = new OrderedQueue(QUEUE_CAPACITY);
		return inQueue;
	}

	/**
	 * Gets the last stage's out queue (created if it has none); with no stage, the in queue
	 */
	public synchronized OrderedQueue getOutQueue()
	{
		// With no stage, the in and out queues are one, so what is put comes straight out.
		if (stages.isEmpty()) return getInQueue();
		QueueProcessor last = stages.get(stages.size() - 1);
		if (last.getOutQueue() == null) last.setOutQueue(new OrderedQueue(QUEUE_CAPACITY));
		return last.getOutQueue();
	}

	/**
	 * Starts every stage; the last stage gets its out queue now if it has none
	 */
	public synchronized void start()
	{
		// Create the final queue before any thread runs, since addToOutQueue drops results when
		// there is no queue.
		getOutQueue();
		for (QueueProcessor stage : stages) stage.start();
	}

	/**
	 * Cancels every stage and queue
	 */
	public synchronized void cancel()
	{
		// The in queue is cancelled even with no stage, so a feeder blocked in put returns false.
		getInQueue().cancel();
		for (QueueProcessor stage : stages) stage.cancel();
	}

	/**
	 * Gets the first error of a stage, null if none
	 */
	public synchronized Throwable getError()
	{
		for (QueueProcessor stage : stages)
		{
			if (stage.getError() != null) return stage.getError();
		}
		return null;
	}

	/**
	 * Whether every stage ended
	 */
	public synchronized boolean isFinished()
	{
		for (QueueProcessor stage : stages)
		{
			if (!stage.isFinished()) return false;
		}
		return true;
	}
}
