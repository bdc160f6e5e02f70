/*
 * Maps an image's colors through a chosen ColorMap; it is offered only for image jobs. The color
 * map needs a palette built from the full-size source image. calcPalette loads that image as BGRA,
 * builds a MatPalette from it and passes the palette to the color map. Enabling the part or
 * choosing a map triggers this load when it is still needed.
 */
package org.op.video.job.jobparts;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.opencv.JMat;
import org.op.opencv.palette.ColorMap;
import org.op.opencv.palette.MatPalette;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterColorMap;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class JobPartColorMap extends JobPart
{
	private ColorMap colorMap = null;
	private JMat origImageBgra = null;
	private MatPalette imgPalette = null;

	public JobPartColorMap(Job job)
	{
		super(job, true);
	}

	public void calcPalette(boolean forceCalc)
	{
		// Loads when enabled with forceCalc, or when a map is set but the image is not loaded yet.
		// Without forceCalc an image that is already loaded is kept.
		if ((this.isEnabled() && forceCalc) || (colorMap != null && CvTools.isEmpty(origImageBgra)))
		{
			String f = job.getInputFile().getReadFileName();
			// A missing input file leaves the existing image and palette in place.
			if (new File(f).exists())
			{
				origImageBgra = CvTools.loadImageBgra(f);
				imgPalette = new MatPalette(origImageBgra);
				if (colorMap != null) colorMap.setMatPalette(imgPalette);
			}
		}
	}

	public ColorMap getColorMap() { return colorMap; }

	@Override
	public List<FilterBase> getFilters(boolean preView, Size sourceSize)
	{
		List<FilterBase> filters = new ArrayList<>();
		filters.add(new FilterColorMap(this));
		return filters;
	}

	public MatPalette getImgPalette() { return imgPalette; }

	public JMat getOrigImageBgra() { return origImageBgra; }

	@Override
	public boolean isAvailable() { return isImageJob(); }

	@Override
	public boolean needsAnalysis() { return false; }

	@Override
	public void reset()
	{
		setEnabled(false);
	}

	public void setColorMap(ColorMap colorMap)
	{
		// Setting the same map again does nothing. A new map gets the current palette, which is
		// null before the first load.
		if (colorMap != this.colorMap)
		{
			this.colorMap = colorMap;
			if (colorMap != null) this.colorMap.setMatPalette(imgPalette);

			job.changed(true);
			// The load comes after the job change, so a new map with no image loaded gets its
			// palette here.
			this.calcPalette(false);
		}
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// With forceCalc false this loads the image only when a map is set and the image is still
		// missing.
		this.calcPalette(false);
	}
}
