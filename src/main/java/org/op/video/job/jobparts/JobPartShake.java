package org.op.video.job.jobparts;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.AdjustableSizePart;
import org.op.opencv.track.Trans2D;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyDouble;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterShake;
import org.op.video.job.Job;
import org.opencv.core.Size;

/**
 * Stabilisation from the camera shake found by the video analysis
 */
public class JobPartShake extends AdjustableSizePart
{
	/**
	 * 0..1, limits the correction to that fraction of the frame size
	 */
	private final NpPropertyDouble sensitivity = new NpPropertyDouble(jobChange, 0.1);
	/**
	 * frames over which the crop rectangle is smoothed
	 */
	private final NpPropertyDouble smoothNrFrames = new NpPropertyDouble(jobChange, 30.0);
	private final NpPropertyBoolean adaptiveCrop = new NpPropertyBoolean(jobChange, false);

	// the last computed crop size and what it was computed from
	private Size adjustedSize = null;
	/**
	 * The key adjustedSize was computed for; both fields are read and written only inside the
	 * synchronized getAdjustedSize.
	 */
	private Object adjustedFor = null;

	public JobPartShake(Job job, boolean doUpdateJobThumbnail)
	{
		super(job, doUpdateJobThumbnail, false);
	}

	/**
	 * The size of the stable crop in original-size pixels: the original size until the video is
	 * analysed.
	 */
	@Override
	public synchronized Size getAdjustedSize()
	{
		Size o = job.getOriginalSize();
		List<Trans2D> list = getTransList();
		// Before the analysis, or when it found no frames, the original size is returned and the
		// cache is left alone.
		if (o == null || list == null || list.isEmpty()) return o;
		// The key holds the list (List.equals compares elements), the sensitivity, the smoothing
		// radius and the original size. Other settings do not force a recount, so 30 and 31
		// smoothing frames share radius 15.
		List<Object> key = new ArrayList<>();
		key.add(list);
		key.add(getSensitivity());
		key.add(getZoomSmoothRadius());
		key.add(o);
		if (adjustedSize == null || !key.equals(adjustedFor))
		{
			// A separate filter instance, used only to measure the smallest stable rectangle.
			FilterShake f = new FilterShake(true, this);
			f.setJob(job);
			f.setJobPart(this);
			Rectangle r = f.getSmallestRect();
			// Without a usable rectangle, or with a zero side, the original size is cached
			// instead.
			adjustedSize = (r != null && r.width > 0 && r.height > 0) ? new Size(r.width, r.height) : o;
			adjustedFor = key;
		}
		return adjustedSize;
	}

	@Override
	public List<FilterBase> getFilters(boolean preView, Size sourceSize)
	{
		List<FilterBase> filters = new ArrayList<>();
		filters.add(new FilterShake(true, this));
		return filters;
	}

	public double getSensitivity() { return sensitivity.get(); }

	public double getSmoothNrFrames() { return smoothNrFrames.get(); }

	/**
	 * per-frame camera shake from the analysis, null before it ran
	 */
	public List<Trans2D> getTransList() { return job.getAnalysisData().getFrameTransList(); }

	/**
	 * The cast applies before the division: 31.9 frames gives 31 / 2 = 15.
	 */
	public int getZoomSmoothRadius() { return (int) getSmoothNrFrames() / 2; }

	public boolean isAdaptiveCrop() { return adaptiveCrop.get(); }

	@Override
	public boolean isAvailable() { return !isImageJob(); }

	@Override
	public boolean needsAnalysis() { return !isImageJob() && getTransList() == null; }

	@Override
	public void reset()
	{
		setEnabled(false);
		setSensitivity(0.1);
		setSmoothNrFrames(30.0);
		setAdaptiveCrop(false);
	}

	/**
	 * Not routed through adjustSizeAffectingSetting and not part of the size key.
	 */
	public void setAdaptiveCrop(boolean value) { adaptiveCrop.set(value); }

	public void setSensitivity(double value) { adjustSizeAffectingSetting(() -> sensitivity.set(value)); }

	public void setSmoothNrFrames(double value) { adjustSizeAffectingSetting(() -> smoothNrFrames.set(value)); }
}
