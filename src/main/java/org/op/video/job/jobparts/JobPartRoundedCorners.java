/*
 * Keeps the settings for rounding a frame's corners, a radius and a colour, in job-change
 * properties that the single FilterRoundedCorners supplied here reads; reset disables the part and
 * restores the defaults.
 */
package org.op.video.job.jobparts;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.op.tools.properties.NpPropertyColor;
import org.op.tools.properties.NpPropertyDouble;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterRoundedCorners;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class JobPartRoundedCorners extends JobPart
{
	public static final Color DEFAULT_COLOR = Color.black;
	public static final double DEFAULT_RADIUS = 0.1;

	/**
	 * fraction of the shorter side
	 */
	private final NpPropertyDouble radius = new NpPropertyDouble(jobChange, DEFAULT_RADIUS);
	/**
	 * Built on jobChange like the radius, so colour changes take the same route; getColor hands it
	 * to the filter.
	 */
	private final NpPropertyColor color = new NpPropertyColor(jobChange, DEFAULT_COLOR);

	public JobPartRoundedCorners(Job job, boolean doUpdateJobThumbnail)
	{
		super(job, doUpdateJobThumbnail);
	}

	public Color getColor() { return color.get(); }

	@Override
	public List<FilterBase> getFilters(boolean preView, Size sourceSize)
	{
		List<FilterBase> filters = new ArrayList<>();
		// A new filter per call, built around this part so it reads radius and colour from here.
		filters.add(new FilterRoundedCorners(this));
		return filters;
	}

	public double getRadius() { return radius.get(); }

	@Override
	public boolean isAvailable() { return true; }

	@Override
	public boolean needsAnalysis() { return false; }

	@Override
	public void reset()
	{
		setEnabled(false);
		setRadius(DEFAULT_RADIUS);
		setColor(DEFAULT_COLOR);
	}

	public void setColor(Color value) { color.set(value); }

	public void setRadius(double value) { radius.set(value); }
}
