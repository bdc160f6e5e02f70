/*
 * Holds a single sharpening strength in a job-change property; getFilters wraps this part in a new
 * FilterSharpen on each call, and reset disables the part and puts the strength back to its
 * default.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.properties.NpPropertyDouble;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterSharpen;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class JobPartSharpen extends JobPart
{
	/**
	 * unsharp mask amount; 0.4 matches CvTools.sharpenUSM's default
	 */
	public static final double DEFAULT_STRENGTH = 0.4;

	private final NpPropertyDouble strength = new NpPropertyDouble(jobChange, DEFAULT_STRENGTH);

	public JobPartSharpen(Job job, boolean doUpdateJobThumbnail)
	{
		super(job, doUpdateJobThumbnail);
	}

	@Override
	public List<FilterBase> getFilters(boolean preView, Size sourceSize)
	{
		List<FilterBase> filters = new ArrayList<>();
		// preView and sourceSize are ignored; the filter gets the whole part and reads the
		// strength from it.
		filters.add(new FilterSharpen(this));
		return filters;
	}

	public double getStrength() { return strength.get(); }

	@Override
	public boolean isAvailable() { return true; }

	@Override
	public boolean needsAnalysis() { return false; }

	@Override
	public void reset()
	{
		setEnabled(false);
		setStrength(DEFAULT_STRENGTH);
	}

	public void setStrength(double value) { strength.set(value); }
}
