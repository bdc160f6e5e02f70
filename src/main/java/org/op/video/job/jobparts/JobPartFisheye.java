/*
 * Holds the lens correction settings of a job, a camera profile and a strength, which the single
 * FilterFisheye built per getFilters call reads through this part. Reset disables the part and
 * takes the camera from the job's input file, or null when there is none.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.profile.Camera;
import org.op.tools.properties.NpPropertyDouble;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterFisheye;
import org.op.video.job.Job;
import org.opencv.core.Size;

/**
 * Lens correction from a camera profile
 */
public class JobPartFisheye extends JobPart
{
	/**
	 * null when no profile is set; it is not a property, so setCamera reports its own changes to
	 * the job.
	 */
	private Camera camera = null;

	/**
	 * 0..1, 1 is the full correction
	 */
	private final NpPropertyDouble strength = new NpPropertyDouble(jobChange, 1.0);

	public JobPartFisheye(Job job, boolean doUpdateJobThumbnail)
	{
		super(job, doUpdateJobThumbnail);
	}

	public Camera getCamera() { return camera; }

	@Override
	public List<FilterBase> getFilters(boolean preView, Size sourceSize)
	{
		List<FilterBase> filters = new ArrayList<>();
		filters.add(new FilterFisheye(this));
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
		setStrength(1.0);
		setCamera(job.getInputFile() != null ? job.getInputFile().getCamera() : null);
	}

	/**
	 * @param camera the profile, null for none
	 */
	public void setCamera(Camera camera)
	{
		// Null-aware comparison: the job hears of a change only when the profile differs, so null
		// over null or an equal profile does nothing.
		if (camera == null ? this.camera != null : !camera.equals(this.camera))
		{
			this.camera = camera;
			job.changed(doUpdateJobThumbnail);
		}
	}

	public void setStrength(double value) { strength.set(value); }
}
