/*
 * Keeps up to CACHESIZE frames by index, filled by a producer through addFrame and read by the
 * player through getFrame. Only one instance is live, because requesting a new cache cancels and
 * empties the previous one. addFrame blocks while the cache is full until a shown frame can be
 * evicted. On a miss while buffering still runs ahead, getFrame drops frames so the producer can
 * reach the requested index.
 */
package org.op.video.player;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

import org.op.tools.threading.ThreadTools;

public class FramesCache
{

	public static final int CACHESIZE = 100;
	private static FramesCache instance = null;

	public static FramesCache getFramesCache(VideoFramesBuffer videoFramesBuffer)
	{
		if (instance != null)
		{
			instance.cancel();
			instance.clear();
		}
		instance = new FramesCache(videoFramesBuffer);

		return instance;
	}

	private ConcurrentHashMap<Integer, CachedFrame> frames = new ConcurrentHashMap<>();

	private volatile boolean cancelled = false;

	private final VideoFramesBuffer buffer;

	private volatile int latestFrameIndex = -1;

	private FramesCache(VideoFramesBuffer buffer)
	{
		this.buffer = buffer;
	}

	public boolean addFrame(CachedFrame cf)
	{
		// Set before any waiting, so getFrame already treats this index as the producer's position
		// while the add is blocked.
		this.latestFrameIndex = cf.getFrameIndex();

		while (frames.size() >= CACHESIZE && !cancelled)
		{

			long leastUsed = System.currentTimeMillis();
			CachedFrame toRemove = null;

			int used = 0;

			// evict the least recently used frame once enough frames have been shown
			for (CachedFrame frCache : frames.values())
			{
				if (frCache.getLastUse() > 0)
				{
					++used;
					if (frCache.getLastUse() < leastUsed)
					{
						leastUsed = frCache.getLastUse();
						toRemove = frCache;
					}
				}
			}
			boolean removed = false;

			// A frame is evicted only when more than a third of the cache (over 33 of 100) has
			// been shown. Otherwise the producer sleeps and retries, and it stops waiting when the
			// sleep returns false.
			if (used > CACHESIZE / 3 && toRemove != null)
			{
				frames.remove(toRemove.getFrameIndex());
				removed = true;
			}

			if (!removed)
			{
				if (!ThreadTools.sleep())
				{
					break;
				}
			}
		}

		// A cancelled cache rejects the frame and returns false.
		if (!cancelled)
		{
			this.frames.put(cf.getFrameIndex(), cf);
			return true;
		}

		return false;
	}

	public void cancel()
	{
		cancelled = true;
	}

	public void clear()
	{
		this.frames.clear();
	}

	// returns null if nothing in cache with given index while the cacher is running from a startindex <= index
	public PlayerShowingImageSet getFrame(int index) throws FramesCacheException
	{
		CachedFrame cf = frames.get(index);

		if (cf == null)
		{
			// A miss returns null only while buffering runs and the index is at or after both the
			// buffer start and the latest added frame; any other miss throws.
			if (buffer.isRunning() && buffer.getStartBufferFrameIndex() <= index && latestFrameIndex <= index)
			{
				Integer requestedIndex = index;
				if (frames.size() >= CACHESIZE)
				{
					ArrayList<Integer> lst = new ArrayList<>();
					lst.addAll(frames.keySet());
					lst.sort(new Comparator<Integer>()
					{
						public int compare(Integer e1, Integer e2)
						{
							return e1 - e2;
						}

					});

					// Example with frames 0..99 cached: index 250 throws, index 150 drops the 50
					// lowest indices, and index 40 drops every index above 40.
					int maxIdx = lst.get(lst.size() - 1);
					if (requestedIndex > maxIdx + CACHESIZE)
					{
						throw new FramesCacheException(requestedIndex, "reqindex way off: " + requestedIndex + ",max=" + maxIdx);
					} else if (requestedIndex > maxIdx)
					{
						for (int i = 0; i < lst.size() / 2; ++i)
						{
							frames.remove(lst.get(i));
						}
					} else if (requestedIndex < maxIdx)
					{
						for (Integer i : lst)
						{
							if (i > requestedIndex)
							{
								frames.remove(i);
							}
						}
					}

				}
				return null;
			} else
				throw new FramesCacheException(index, "startindex too high (" + buffer.getStartBufferFrameIndex() + "), running=" + buffer.isRunning());

		}
		// A frame with a non-positive out-multiply count is skipped by recursing to the next
		// index.
		if (cf.getOutMultiplyCount() > 0)
		{
			return new PlayerShowingImageSet(cf.getFrame(), cf.getFilteredFrame());
		}

		return getFrame(index + 1);
	}

	public boolean hasFrameInCache(int frameIndex)
	{
		return null != frames.get(frameIndex);
	}

	public int size()
	{
		return this.frames.size();
	}

}
