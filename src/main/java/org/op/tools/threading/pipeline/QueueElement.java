package org.op.tools.threading.pipeline;

/**
 * The unit passed between pipeline stages
 */
public interface QueueElement
{
	/**
	 * Gets the order key: queues hand elements out in ascending order of it, without gaps
	 */
	long getQueueIndex();
}
