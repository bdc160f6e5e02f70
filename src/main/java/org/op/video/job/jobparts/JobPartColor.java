/*
 * Holds the color and contrast settings for a job and turns them into one FilterColorContrast that
 * reads them back through the getters. Every setting is a property bound to jobChange, so each
 * change marks the job changed and can refresh the thumbnail. Levels are stored as low, mid and
 * high fractions from 0 to 1, with 0, 0.5 and 1 meaning no change. isAutoLevels checks whether the
 * current levels equal the histogram range found by analysis. needsAnalysis asks for that analysis
 * only for video jobs with auto levels requested.
 */
package org.op.video.job.jobparts;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.op.tools.numbers.MathTools;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyColor;
import org.op.tools.properties.NpPropertyDouble;
import org.op.tools.properties.NpPropertyInteger;
import org.op.video.analyzer.MinMax;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterColorContrast;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class JobPartColor extends JobPart
{
	private static final Color DEFAULT_HIGHLIGHT_COLOR = Color.decode("#ffc800");
	private static final Color DEFAULT_SHADOW_COLOR = Color.decode("#331a80");

	/**
	 * Tolerance for comparing levels, on the 0 to 1 scale. With mid at 0.503 the levels still
	 * count as neutral; at 0.505 they count as adjusted (0.005 > 0.004).
	 */
	private static double tolerance = 0.004;

	private final NpPropertyDouble levelsLow = new NpPropertyDouble(jobChange, 0.0);
	private final NpPropertyDouble levelsMid = new NpPropertyDouble(jobChange, 0.5);
	private final NpPropertyDouble levelsHigh = new NpPropertyDouble(jobChange, 1.0);

	private final NpPropertyDouble saturation = new NpPropertyDouble(jobChange, 1.0);

	private final NpPropertyDouble exposure = new NpPropertyDouble(jobChange, 0.0);

	private final NpPropertyBoolean autoLevelsRequested = new NpPropertyBoolean(jobChange, false);

	/**
	 * Temperature and tint are integer offsets from 0, where 0 means neutral.
	 */
	private final NpPropertyInteger temp = new NpPropertyInteger(jobChange, 0);
	private final NpPropertyInteger tint = new NpPropertyInteger(jobChange, 0);

	private final NpPropertyInteger shadowRecovery = new NpPropertyInteger(jobChange, 0);
	private final NpPropertyInteger highlightRecovery = new NpPropertyInteger(jobChange, 0);

	/**
	 * Black and white points use the 0 to 255 range; the defaults 0 and 255 leave the range
	 * unchanged.
	 */
	private final NpPropertyInteger blackPoint = new NpPropertyInteger(jobChange, 0);
	private final NpPropertyInteger whitePoint = new NpPropertyInteger(jobChange, 255);

	/**
	 * Strength 0 turns the shadow or highlight tint off whatever the tint color is.
	 */
	private final NpPropertyInteger shadowColorStrength = new NpPropertyInteger(jobChange, 0);
	private final NpPropertyInteger highlightColorStrength = new NpPropertyInteger(jobChange, 0);
	private final NpPropertyInteger vignette = new NpPropertyInteger(jobChange, 0);

	private final NpPropertyColor shadowColor = new NpPropertyColor(jobChange, DEFAULT_SHADOW_COLOR);
	private final NpPropertyColor highlightColor = new NpPropertyColor(jobChange, DEFAULT_HIGHLIGHT_COLOR);


	public JobPartColor(Job job, boolean doUpdateJobThumbnail)
	{
		super(job, doUpdateJobThumbnail);
	}

	public int getBlackPoint() { return blackPoint.get(); }

	public double getExposure() { return exposure.get(); }

	@Override
	public List<FilterBase> getFilters(boolean preView, Size sourceSize)
	{
		// Always returns one filter. The filter reads this part's current values, so later setting
		// changes reach it without rebuilding the list.
		List<FilterBase> filters = new ArrayList<>();
		filters.add(new FilterColorContrast(this));
		return filters;
	}

	public Color getHighlightColor() { return highlightColor.get(); }

	public int getHighlightColorStrength() { return highlightColorStrength.get(); }

	public int getHighlightRecovery() { return highlightRecovery.get(); }

	public double getLevelsHigh() { return levelsHigh.get(); }

	public double getLevelsLow() { return levelsLow.get(); }

	public double getLevelsMid() { return levelsMid.get(); }

	public double getSaturation() { return saturation.get(); }

	public Color getShadowColor() { return shadowColor.get(); }

	public int getShadowColorStrength() { return shadowColorStrength.get(); }

	public int getShadowRecovery() { return shadowRecovery.get(); }

	public int getTemp() { return temp.get(); }

	public int getTint() { return tint.get(); }

	public int getVignette() { return vignette.get(); }

	public int getWhitePoint() { return whitePoint.get(); }

	public boolean hasLevelsAdjustment()
	{
		// True when any of the three levels leaves its neutral value by more than the tolerance.
		// For example, low 0.01 gives true.
		return (
		levelsLow.get() > tolerance ||
		levelsHigh.get() < 1 - tolerance ||
		Math.abs(levelsMid.get() - 0.5) > tolerance);
	}

	public boolean isAutoLevels()
	{
		// Compares against the histogram range from analysis. Without analysis data the levels
		// never count as automatic, even if they were set by hand to the same values.
		MinMax levels = job.getAnalysisData().getHistogramMinMax();
		if (levels != null)
			return (
			Math.abs(levelsLow.get() - levels.min) < tolerance && Math.abs(levelsMid.get() - levels.mid) < tolerance && Math.abs(levelsHigh.get() - levels.max) < tolerance);

		return false;
	}

	public boolean isAutoLevelsRequested() { return autoLevelsRequested.get(); }

	@Override
	public boolean isAvailable() { return true; }

	@Override
	public boolean needsAnalysis()
	{
		// Images never need analysis. Video needs it only when the histogram or its min/max is
		// missing and auto levels were requested.
		boolean analysisMissing = !(
		job.getInputFile().isImage() || (job.getAnalysisData().getHistogramHist() != null && job.getAnalysisData().getHistogramMinMax() != null));
		if (analysisMissing && autoLevelsRequested.get()) return true;
		return false;
	}

	@Override
	public void reset()
	{
		// Each setter goes through a property bound to jobChange, so a reset can send several job
		// change notifications.
		setEnabled(false);
		setExposure(0.0);
		// Sets levels back to the neutral 0, 0.5, 1 that hasLevelsAdjustment treats as unadjusted.
		setLevels(0.0, .5, 1.0);
		setSaturation(1.0);
		setTemp(0);
		setTint(0);
		setShadowRecovery(0);
		setHighlightRecovery(0);
		setShadowColor(DEFAULT_SHADOW_COLOR);
		setShadowColorStrength(0);
		setHighlightColor(DEFAULT_HIGHLIGHT_COLOR);
		setHighlightColorStrength(0);
		setVignette(0);
		setWhitePoint(255);
		setBlackPoint(0);
	}

	public void setAutoLevelsRequested(boolean auto) { this.autoLevelsRequested.set(auto); }

	public void setBlackPoint(int value) { this.blackPoint.set(value); }

	public void setExposure(double value)
	{
		// Keeps exposure within plus or minus 4. For example, 5.2 is stored as 4.0 and -6 as -4.0.
		value = MathTools.clamp(value, -4.0, 4.0);
		exposure.set(value);
	}

	public void setHighlightColor(Color highlightTint) { this.highlightColor.set(highlightTint); }

	public void setHighlightColorStrength(int highlightTintStrength) { this.highlightColorStrength.set(highlightTintStrength); }

	public void setHighlightRecovery(int highlightRecovery) { this.highlightRecovery.set(highlightRecovery); }

	/**
	 * Sets the three values one at a time, so listeners may see a mix of old and new levels
	 * between the calls.
	 */
	public void setLevels(double low, double mid, double high)
	{
		this.levelsLow.set(low);
		this.levelsMid.set(mid);
		this.levelsHigh.set(high);
	}

	/**
	 * Applies the analysed histogram range, which makes isAutoLevels return true as long as that
	 * analysis data stays the same.
	 */
	public void setLevels(MinMax minMax) { setLevels(minMax.min, minMax.mid, minMax.max); }

	public void setSaturation(double value)
	{
		this.saturation.set(value);
	}

	public void setShadowColor(Color shadowTint) { this.shadowColor.set(shadowTint); }

	public void setShadowColorStrength(int shadowTintStrength)
	{
		this.shadowColorStrength.set(shadowTintStrength);
	}

	public void setShadowRecovery(int shadowRecovery) { this.shadowRecovery.set(shadowRecovery); }

	public void setTemp(int value) { this.temp.set(value); }

	public void setTint(int value) { this.tint.set(value); }

	public void setVignette(int value) { this.vignette.set(value); }

	public void setWhitePoint(int value) { this.whitePoint.set(value); }
}
