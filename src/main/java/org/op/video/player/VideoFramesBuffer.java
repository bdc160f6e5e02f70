/*
 * Controls background buffering of a job's frames. startBuffering replaces the frames cache and
 * the cacher and runs the cacher on its own thread. The running and finished flags are read by the
 * frames cache on misses. getNew disposes the previous instance, so only the latest one keeps
 * buffering.
 */
package org.op.video.player;

import java.util.concurrent.Semaphore;

import org.op.tools.numbers.MathTools;
import org.op.tools.threading.ThreadTools;
import org.op.tools.threading.pipeline.PipelineProcessor;
import org.op.video.job.Job;

public class VideoFramesBuffer
{
	private static VideoFramesBuffer instance = null;

	public static synchronized VideoFramesBuffer getNew()
	{
		if (instance != null)
		{
			instance.dispose();
		}
		instance = new VideoFramesBuffer();
		return instance;
	}

	FramesCache framesCache = null;

	int vidWidth = 800;
	PipelineProcessor pipeline = null;

	Job job = null;

	private volatile boolean running = false;

	private volatile boolean finished = false;

	volatile int startBufferFrameIndex = -1;
	volatile QpVideoFramesCacher cacher = null;

	/**
	 * One permit, so concurrent startBuffering calls replace the cache and cacher one at a time.
	 */
	final Semaphore semaphore = new Semaphore(1);

	volatile boolean disposed = false;

	private VideoFramesBuffer()
	{
	}

	public void dispose()
	{
		this.disposed = true;
		this.stop();
	}

	public QpVideoFramesCacher getCurrentCacher()
	{
		return this.cacher;
	}

	public FramesCache getFramesCache()
	{
		return this.framesCache;
	}

	public int getStartBufferFrameIndex()
	{
		return this.startBufferFrameIndex;
	}

	public boolean isFinished()
	{
		return finished;
	}

	public boolean isRunning()
	{
		return running;
	}

	/**
	 * Starts buffering the job's frames from the given frame on, in the background: a new frames
	 * cache and a new cacher replace the running ones.
	 * 
	 * @param filtered
	 *            whether the frames are filtered with the job's preview filters too
	 */
	public void startBuffering(int startFrameIndex, boolean filtered)
	{
		semaphore.acquireUninterruptibly();
		try
		{
			// Saved before stop nulls the field, so the old cacher can still be cancelled.
			QpVideoFramesCacher old = this.cacher;
			stop();
			if (old != null)
				old.cancel();
			// A disposed buffer or one without a job is left stopped and cleared.
			if (disposed || job == null)
				return;
			framesCache = FramesCache.getFramesCache(this);
			// Negative start indices are clamped to 0.
			startBufferFrameIndex = Math.max(0, startFrameIndex);
			final QpVideoFramesCacher c = new QpVideoFramesCacher(this, framesCache, startBufferFrameIndex, filtered);
			cacher = c;
			setState(true, false);
			// The cacher runs on another thread, so this method and its semaphore hold return at
			// once instead of lasting for the whole buffering.
			ThreadTools.runInThread(new Runnable()
			{
				@Override
				public void run()
				{
					c.run();
					cacherFinished(c);
				}
			});
		} finally
		{
			semaphore.release();
		}
	}

	public void setJob(Job job)
	{
		this.job = job;
	}

	final void setState(boolean running, boolean finished)
	{
		this.running = running;
		this.finished = finished;
	}

	public boolean setVidWidth(int vidWidth)
	{
		// The width is adjusted to a multiple of 8; true is returned only when that adjusted width
		// differs from the current one.
		int w = MathTools.getAsMultipleOf(vidWidth, 8);
		if (w != this.vidWidth)
		{
			this.vidWidth = w;
			return true;
		}
		return false;
	}

	public void stop()
	{
		// Clears both flags and empties the cache but keeps the cache object. Nulling the cacher
		// means a cacher still running no longer counts as current when it finishes.
		setState(false, false);
		if (pipeline != null)
			this.pipeline.cancel();

		cacher = null;

		if (this.framesCache != null)
		{
			this.framesCache.cancel();
			framesCache.clear();
		}
	}

	// marks the buffer finished only if the given cacher is still the current one
	private void cacherFinished(QpVideoFramesCacher finishedCacher)
	{
		if (finishedCacher == this.cacher)
		{
			setState(false, true);
		}
	}

}
