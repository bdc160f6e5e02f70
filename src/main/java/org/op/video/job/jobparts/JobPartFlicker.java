package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.properties.NpPropertyInteger;
import org.op.video.filter.FilterBase;
import org.op.video.job.Job;
import org.opencv.core.Size;

/**
 * Deflicker; the work is done by the queue stage that JobParts.getQueueFilters adds
 */
public class JobPartFlicker extends JobPart
{
	public static final int DEFAULT_THRESHOLD = 35;
	public static final int DEFAULT_WINDOW = 3;

	/**
	 * brightness jumps above this (0..255) are scene changes and left alone
	 */
	private final NpPropertyInteger threshold = new NpPropertyInteger(jobChange, DEFAULT_THRESHOLD);

	/**
	 * neighbour frames on each side averaged
	 */
	private final NpPropertyInteger window = new NpPropertyInteger(jobChange, DEFAULT_WINDOW);

	public JobPartFlicker(Job job, boolean doUpdateJobThumbnail)
	{
		super(job, doUpdateJobThumbnail);
	}

	@Override
	public List<FilterBase> getFilters(boolean preView, Size sourceSize) { return new ArrayList<>(); }

	public int getThreshold() { return threshold.get(); }

	public int getWindow() { return window.get(); }

	@Override
	public boolean isAvailable() { return !isImageJob(); }

	@Override
	public boolean needsAnalysis() { return false; }

	@Override
	public void reset()
	{
		setEnabled(false);
		// A reset returns to the class defaults (threshold 35, window 3), the same values the
		// fields start with.
		setThreshold(DEFAULT_THRESHOLD);
		setWindow(DEFAULT_WINDOW);
	}

	public void setThreshold(int value) { threshold.set(value); }

	public void setWindow(int value) { window.set(value); }
}
