package org.op.tools.threading.pipeline;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.TreeMap;

/**
 * Queue between pipeline stages that hands its elements out in the order of their queue index,
 * whatever order they were put in. It starts at the lowest index put (or announced by the
 * stage that feeds it) and waits for each next index; once closed, it hands out what is left
 * in order, skipping gaps.
 */
public class OrderedQueue
{
	private final int capacity;

	private final TreeMap<Long, ArrayDeque<QueueElement>> elements = new TreeMap<Long, ArrayDeque<QueueElement>>();
	private int size = 0;

	/**
	 * Lowest index put or announced before the first element was handed out
	 */
	private long lowestSeen = Long.MAX_VALUE;
	private boolean handedOut = false;
	private long nextIndex = 0;

	private boolean closed = false;
	private boolean cancelled = false;

	/**
	 * @param capacity  number of elements above which put waits (while the queue can hand one out)
	 */
	public OrderedQueue(int capacity)
	{
		this.capacity = Math.max(1, capacity);
	}

	/**
	 * Adds the element; waits while the queue is full and its next element is ready to be taken.
	 * @return false when the queue was cancelled (the element is dropped)
	 */
	public synchronized boolean put(QueueElement e)
	{
		try
		{
			// Wait only while the head can be taken. If the queue is full of out-of-order
			// elements, the missing index must still get in, so put goes over capacity.
			while (!cancelled && size >= capacity && isHeadReady())
			{
				wait();
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return false;
		}
		if (cancelled) return false;
		long index = e.getQueueIndex();
		// Putting counts as announcing, so the first index handed out is the lowest one seen so
		// far.
		announce(index);
		elements.computeIfAbsent(index, k -> new ArrayDeque<QueueElement>()).add(e);
		size++;
		notifyAll();
		return true;
	}

	/**
	 * Tells the queue that an element with this index is on its way (its producer took it), so
	 * that a higher one put first is not handed out before it
	 */
	synchronized void announce(long index)
	{
		// This only matters before the first take; after that the order follows nextIndex.
		if (!handedOut && index < lowestSeen) lowestSeen = index;
	}

	private long getNextIndex()
	{
		return handedOut ? nextIndex : lowestSeen;
	}

	private boolean isHeadReady()
	{
		// The head is ready when its key isn't above the expected index. Once closed, any head is
		// ready, so gaps are skipped. Example: with next 5 and keys {5,7}, 5 goes, then it waits
		// for 6.
		return size > 0 && (closed || elements.firstKey() <= getNextIndex());
	}

	/**
	 * Takes the next element in index order; waits until it is there.
	 * @return null when the queue is cancelled, or closed and empty
	 */
	public synchronized QueueElement take()
	{
		try
		{
			while (!cancelled && !isHeadReady())
			{
				// Closed and empty ends the stream for every taker.
				if (closed && size == 0) return null;
				wait();
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return null;
		}
		if (cancelled) return null;
		Map.Entry<Long, ArrayDeque<QueueElement>> first = elements.firstEntry();
		QueueElement e = first.getValue().poll();
		if (first.getValue().isEmpty()) elements.remove(first.getKey());
		size--;
		// Max keeps nextIndex from going back when a lower key arrived late, e.g. after close.
		nextIndex = Math.max(getNextIndex(), first.getKey() + 1);
		handedOut = true;
		notifyAll();
		return e;
	}

	/**
	 * No more elements will come; take hands out the rest and then null
	 */
	public synchronized void close()
	{
		closed = true;
		notifyAll();
	}

	/**
	 * Drops all elements and wakes every waiter: take returns null, put false
	 */
	public synchronized void cancel()
	{
		cancelled = true;
		elements.clear();
		size = 0;
		notifyAll();
	}

	public synchronized boolean isCancelled()
	{
		return cancelled;
	}
}
