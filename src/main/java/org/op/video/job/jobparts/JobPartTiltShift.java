/*
 * Holds the tilt-shift settings of a job: where the sharp band sits, its angle and height, how
 * strong the blur is, and two switches for quality and zoom. Each lives in a property created on
 * jobChange, and the one FilterTiltShift built per getFilters call reads them through the getters.
 * Reset disables the part and restores the initial values given to the properties.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyDouble;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterTiltShift;
import org.op.video.job.Job;
import org.opencv.core.Size;

/**
 * Blur outside a sharp band
 */
public class JobPartTiltShift extends JobPart
{
	// band centre as fractions of the image
	private final NpPropertyDouble x = new NpPropertyDouble(jobChange, 0.5);
	/**
	 * y pairs with x above; the default 0.5, 0.5 puts the band centre mid-image.
	 */
	private final NpPropertyDouble y = new NpPropertyDouble(jobChange, 0.5);
	// blur strength 0..100
	private final NpPropertyDouble strength = new NpPropertyDouble(jobChange, 30.0);
	// band angle in degrees
	private final NpPropertyDouble alpha = new NpPropertyDouble(jobChange, 90.0);
	// band height as fraction of the image height
	private final NpPropertyDouble size = new NpPropertyDouble(jobChange, 0.33);
	/**
	 * hiQuality and zoom both start false and are only stored here; what they do is up to the
	 * filter.
	 */
	private final NpPropertyBoolean hiQuality = new NpPropertyBoolean(jobChange, false);
	private final NpPropertyBoolean zoom = new NpPropertyBoolean(jobChange, false);

	public JobPartTiltShift(Job job, boolean doUpdateJobThumbnail)
	{
		super(job, doUpdateJobThumbnail);
	}

	public double getAlpha() { return alpha.get(); }

	@Override
	public List<FilterBase> getFilters(boolean preView, Size sourceSize)
	{
		List<FilterBase> filters = new ArrayList<>();
		filters.add(new FilterTiltShift(this));
		return filters;
	}

	public double getSize() { return size.get(); }

	public double getStrength() { return strength.get(); }

	public double getX() { return x.get(); }

	public double getY() { return y.get(); }

	@Override
	public boolean isAvailable() { return true; }

	public boolean isHiQuality() { return hiQuality.get(); }

	public boolean isZoom() { return zoom.get(); }

	@Override
	public boolean needsAnalysis() { return false; }

	@Override
	public void reset()
	{
		// The values restored here repeat the property defaults above, so a changed default has to
		// be changed in both places.
		setEnabled(false);
		setX(0.5);
		setY(0.5);
		setStrength(30.0);
		setAlpha(90.0);
		setSize(0.33);
		setHiQuality(false);
		setZoom(false);
	}

	public void setAlpha(double value) { alpha.set(value); }

	public void setHiQuality(boolean value) { hiQuality.set(value); }

	public void setSize(double value) { size.set(value); }

	public void setStrength(double value) { strength.set(value); }

	public void setX(double value) { x.set(value); }

	public void setY(double value) { y.set(value); }

	public void setZoom(boolean value) { zoom.set(value); }
}
