/*
 * Holds the settings for laying a stored image over the frames: which image, its opacity,
 * horizontal and vertical alignment codes and its width share. All live in job-change properties
 * read through getters by the single FilterWatermark that getFilters creates each call. Reset
 * disables the part and sets the image id back to -1.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.properties.NpPropertyDouble;
import org.op.tools.properties.NpPropertyInteger;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterWatermark;
import org.op.video.job.Job;
import org.opencv.core.Size;

/**
 * A stored image laid over the frames
 */
public class JobPartWatermark extends JobPart
{
	// stored image id, -1 for none
	private final NpPropertyInteger watermarkId = new NpPropertyInteger(jobChange, -1);
	// opacity 0..1
	private final NpPropertyDouble alpha = new NpPropertyDouble(jobChange, 1.0);
	// 0 left, 1 centre, 2 right
	private final NpPropertyInteger hAlign = new NpPropertyInteger(jobChange, 2);
	// 1 centre, 3 top, 4 bottom
	private final NpPropertyInteger vAlign = new NpPropertyInteger(jobChange, 4);
	// width as fraction of the frame width
	private final NpPropertyDouble size = new NpPropertyDouble(jobChange, 0.1);

	public JobPartWatermark(Job job, boolean doUpdateJobThumbnail)
	{
		super(job, doUpdateJobThumbnail);
	}

	public double getAlpha() { return alpha.get(); }

	@Override
	public List<FilterBase> getFilters(boolean preView, Size sourceSize)
	{
		List<FilterBase> filters = new ArrayList<>();
		filters.add(new FilterWatermark(this));
		return filters;
	}

	/**
	 * Returns the raw code; with defaults 2 and 4 a fresh part sits right and bottom by the field
	 * comments.
	 */
	public int gethAlign() { return hAlign.get(); }

	public double getSize() { return size.get(); }

	public int getvAlign() { return vAlign.get(); }

	/**
	 * -1 until an image is chosen.
	 */
	public int getWatermarkId() { return watermarkId.get(); }

	@Override
	public boolean isAvailable() { return true; }

	@Override
	public boolean needsAnalysis() { return false; }

	@Override
	public void reset()
	{
		// Disables first, then restores each value the properties start with, so a reset part and
		// a new one agree.
		setEnabled(false);
		setWatermarkId(-1);
		setAlpha(1.0);
		sethAlign(2);
		setvAlign(4);
		setSize(0.1);
	}

	public void setAlpha(double value) { alpha.set(value); }

	public void sethAlign(int value) { hAlign.set(value); }

	public void setSize(double value) { size.set(value); }

	public void setvAlign(int value) { vAlign.set(value); }

	public void setWatermarkId(int value) { watermarkId.set(value); }
}
