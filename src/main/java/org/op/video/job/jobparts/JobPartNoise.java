/*
 * Holds the denoise settings for a job: strength, with default 3.0, a multi-frame flag and a
 * device string. It supplies one FilterNoiseSingleFrame that reads them. Strength and the flag are
 * properties bound to jobChange. The device is a plain field, so its setter notifies the job by
 * hand. Multi-frame mode counts as on only when the device is not "cpu".
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.misc.StringTools;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyDouble;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterNoiseSingleFrame;
import org.op.video.job.Job;
import org.opencv.core.Size;

/**
 * Noise part
 *
 */
public class JobPartNoise extends JobPart
{
	private String denoiseDevice = null;

	private final NpPropertyDouble strength = new NpPropertyDouble(jobChange, 3.0);

	private final NpPropertyBoolean multiFrames = new NpPropertyBoolean(jobChange, false);

	public JobPartNoise(Job job, boolean doUpdateJobThumbnail)
	{
		super(job, doUpdateJobThumbnail);
		denoiseDevice = "cpu";
	}

	public String getDenoiseDevice() { return denoiseDevice; }

	@Override
	public List<FilterBase> getFilters(boolean preView, Size originalSize)
	{
		List<FilterBase> filters = new ArrayList<>();
		filters.add(new FilterNoiseSingleFrame(this));
		return filters;
	}

	public double getStrength() { return strength.get(); }

	@Override
	public boolean isAvailable() { return true; }

	/**
	 * Both conditions must hold: the flag is set and the device is something other than "cpu".
	 */
	public boolean isMultiFrames() { return multiFrames.get() && !denoiseDevice.equals("cpu"); }

	@Override
	public boolean needsAnalysis() { return false; }

	@Override
	public void reset()
	{
		// The device reset notifies the job itself, and the other setters notify through their
		// properties.
		setStrength(3.0);
		setDenoiseDevice("cpu");
		setMultiFrames(false);
		setEnabled(false);
	}

	public void setDenoiseDevice(String denoiseDevice)
	{
		// Always notifies.
		setDenoiseDevice(denoiseDevice, true);
	}

	public void setDenoiseDevice(String denoiseDevice, boolean notify)
	{
		// Sets the device to "cpu" and notifies only when the stored device is not already "cpu".
		// The notice respects the part's thumbnail flag.
		if (!StringTools.equalsStr(this.denoiseDevice, "cpu"))
		{
			this.denoiseDevice = "cpu";
			if (notify) job.changed(doUpdateJobThumbnail);
		}
	}

	public void setMultiFrames(boolean multiFrames) { this.multiFrames.set(multiFrames); }

	public void setStrength(double value) { strength.set(value); }
}
