/*
 * Holds the settings for one named effect: its name, its opacity and an integer blend mode. Each
 * setting is a property bound to jobChange. The part turns them into one FilterEffect that reads
 * them through the getters. A null effect name, opacity 1 and blend mode 0 are the reset state.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.properties.NpPropertyDouble;
import org.op.tools.properties.NpPropertyInteger;
import org.op.tools.properties.NpPropertyString;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterEffect;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class JobPartEffect extends JobPart
{
	private final NpPropertyString effectName = new NpPropertyString(jobChange, null);

	private final NpPropertyDouble opacity = new NpPropertyDouble(jobChange, 1.0);
	private final NpPropertyInteger blendMode = new NpPropertyInteger(jobChange, 0);

	public JobPartEffect(Job job, boolean doUpdateJobThumbnail)
	{
		super(job, doUpdateJobThumbnail);
	}

	/**
	 * Exposes the property itself so callers can bind to or listen on it directly.
	 */
	public NpPropertyString effectNameProperty() { return effectName; }

	public int getBlendMode() { return blendMode.get(); }

	public String getEffectName() { return effectName.get(); }

	@Override
	public List<FilterBase> getFilters(boolean preView, Size sourceSize)
	{
		List<FilterBase> filters = new ArrayList<>();
		filters.add(new FilterEffect(this));
		return filters;
	}

	public double getOpacity() { return opacity.get(); }

	@Override
	public boolean isAvailable() { return true; }


	@Override
	public boolean needsAnalysis() { return false; }

	public NpPropertyDouble opacityProperty() { return opacity; }

	@Override
	public void reset()
	{
		// Resets the enabled flag first, then clears the name and restores full opacity and blend
		// mode 0.
		this.setEnabled(false);
		this.setEffectName(null);
		this.setOpacity(1);
		this.setBlendMode(0);
	}

	public void setBlendMode(int value)
	{
		this.blendMode.set(value);
	}

	public void setEffectName(String value)
	{
		effectName.set(value);
	}

	public void setOpacity(double value)
	{
		opacity.set(value);
	}
}
