package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.properties.NpPropertyInteger;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterSpeed;
import org.op.video.job.Job;
import org.opencv.core.Size;

/**
 * Playback speed; the output is written at the output frame rate
 */
public class JobPartSpeed extends JobPart
{
	/**
	 * speed in percent, 100 is unchanged
	 */
	private final NpPropertyInteger speed = new NpPropertyInteger(jobChange, 100);

	public JobPartSpeed(Job job)
	{
		// The thumbnail flag is always false, so a speed change never asks for a new job
		// thumbnail.
		super(job, false);
	}

	@Override
	public List<FilterBase> getFilters(boolean preView, Size sourceSize)
	{
		List<FilterBase> filters = new ArrayList<>();
		filters.add(new FilterSpeed(this));
		return filters;
	}

	/**
	 * the speed factor, e.g. 2.0 for twice as fast
	 */
	public double getSpeed() { return speed.get() / 100.0; }

	@Override
	public boolean isAvailable() { return !isImageJob(); }

	@Override
	public boolean needsAnalysis() { return false; }

	@Override
	public void reset()
	{
		setEnabled(false);
		setSpeed(1.0);
	}

	/**
	 * Stored as whole percent, so 1.234 becomes 123 and reads back as 1.23.
	 */
	public void setSpeed(double factor) { speed.set((int) Math.round(factor * 100.0)); }

	/**
	 * the speed in percent
	 */
	public NpPropertyInteger speedProperty() { return speed; }
}
