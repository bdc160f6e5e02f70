package org.op.video.job.jobparts;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.AdjustableSizePart;
import org.op.tools.numbers.MathTools;
import org.op.tools.numbers.Rectangle4d;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyDouble;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterRotate;
import org.op.video.job.Job;
import org.opencv.core.Size;

/**
 * Rotate, flip and crop. The angle is in degrees in -180..180, the crop rectangle in fractions
 * (0..1) of the rotated frame.
 */
public class JobPartRotate extends AdjustableSizePart
{
	private final NpPropertyDouble angle = new NpPropertyDouble(jobChange, 0.0);
	private final NpPropertyBoolean flipH = new NpPropertyBoolean(jobChange, false);
	private final NpPropertyBoolean flipV = new NpPropertyBoolean(jobChange, false);

	private boolean aspectRatioLocked = false;
	private int aspectW = 1;
	private int aspectH = 1;

	private Rectangle4d cropRect = new Rectangle4d(0, 0, 1, 1);

	/**
	 * @param hasCutSection parts of a cut section do not tell about size changes
	 */
	public JobPartRotate(Job job, boolean doUpdateJobThumbnail, boolean hasCutSection)
	{
		super(job, doUpdateJobThumbnail, hasCutSection);
	}

	public NpPropertyDouble angleProperty() { return angle; }

	public NpPropertyBoolean flipHProperty() { return flipH; }

	public NpPropertyBoolean flipVProperty() { return flipV; }

	/**
	 * The frame size after rotating and cropping, in original-size pixels; null while the original
	 * size is unknown.
	 */
	@Override
	public Size getAdjustedSize()
	{
		Size r = getRotatedSize();
		if (r == null) return null;
		// Each side is at least 1 pixel, so a tiny crop never gives a zero size. Example:
		// 1920x1080 with w = h = 0.5 gives 960x540; w = 0.0001 gives 1 instead of 0.
		return new Size(Math.max(1, (int) (cropRect.w * r.width)), Math.max(1, (int) (cropRect.h * r.height)));
	}

	/**
	 * The frame size after rotating, before cropping. Quarter turns swap the sides of photos and
	 * vertical videos (other videos are padded to their frame); other angles keep the largest
	 * upright rectangle of the frame's aspect inside the turned frame.
	 */
	private Size getRotatedSize()
	{
		Size o = job.getOriginalSize();
		if (o == null) return null;
		double w = o.width, h = o.height;
		double a = getAngle();
		// A quarter turn of a landscape video keeps the frame size and falls through to w, h.
		if (is90())
		{
			if (job.getInputFile().isImage() || job.isVertical()) return new Size(h, w);
		}
		else if (!MathTools.equals(Math.abs(a), 180) && Math.abs(a) > 0.01)
		{
			double rad = Math.toRadians(a);
			double c = Math.abs(Math.cos(rad)), s = Math.abs(Math.sin(rad));
			// Example: a 100x100 frame at 45 degrees gives c = s = 0.7071, so w*c + h*s = 141.42
			// and scale = 0.7071. The result is 70x70 after truncation.
			double scale = Math.min(w / (w * c + h * s), h / (w * s + h * c));
			return new Size((int) (w * scale), (int) (h * scale));
		}
		return new Size(w, h);
	}

	public double getAngle() { return angle.get(); }

	public int getAspectH() { return aspectH; }

	public int getAspectW() { return aspectW; }

	/**
	 * never null; 0,0,1,1 when nothing is cropped
	 */
	public Rectangle4d getCropRect() { return cropRect; }

	@Override
	public List<FilterBase> getFilters(boolean preView, Size sourceSize)
	{
		List<FilterBase> filters = new ArrayList<>();
		filters.add(new FilterRotate(this));
		return filters;
	}

	/**
	 * The crop rectangle in pixels of the rotated frame at original size (a new object each call).
	 */
	public Rectangle getRotCropRectCoordinates()
	{
		Size r = getRotatedSize();
		// While the original size is unknown, the result is an empty rectangle at 0,0 rather than
		// null.
		if (r == null) return new Rectangle();
		// Each value is truncated on its own, so x + width can fall one pixel short of the right
		// edge of the crop.
		return new Rectangle((int) (cropRect.x * r.width), (int) (cropRect.y * r.height), (int) (cropRect.w * r.width),
				(int) (cropRect.h * r.height));
	}

	/**
	 * true for a quarter turn either way
	 */
	public boolean is90()
	{
		double a = getAngle();
		// angleProperty lets callers set the angle without setAngle's normalisation, so 270 and
		// -270 are still tested.
		return MathTools.equals(a, 90) || MathTools.equals(a, -90) || MathTools.equals(a, 270) || MathTools.equals(a, -270);
	}

	public boolean isAspectRatioLocked() { return aspectRatioLocked; }

	@Override
	public boolean isAvailable() { return true; }

	public boolean isFlipH() { return flipH.get(); }

	public boolean isFlipV() { return flipV.get(); }

	@Override
	public boolean needsAnalysis() { return false; }

	@Override
	public void reset()
	{
		setEnabled(false);
		setAngle(0);
		setFlipH(false);
		setFlipV(false);
		setCropRect(new Rectangle4d(0, 0, 1, 1));
		// A reset locks the aspect ratio for videos and unlocks it for photos.
		setAspectRatioLocked(!isImageJob());
		// This runs after the crop reset so the aspect ratio starts from the full original frame.
		setOriginalSize();
	}

	/**
	 * Normalised to -180..180, so 270 is kept as -90.
	 */
	public void setAngle(double value)
	{
		// Java's % keeps the sign of the dividend: 270 becomes -90, -450 becomes -90, and 540
		// becomes 180. Both 180 and -180 can be stored.
		double a = value % 360.0;
		if (a > 180) a -= 360;
		else if (a < -180) a += 360;
		final double v = a;
		// The angle changes getAdjustedSize, so it goes through adjustSizeAffectingSetting like
		// the crop, unlike the flips.
		adjustSizeAffectingSetting(() -> angle.set(v));
	}

	public void setAspect(int w, int h)
	{
		// Zero or negative sides are ignored. An unchanged ratio does not notify the job.
		if (w > 0 && h > 0 && (w != aspectW || h != aspectH))
		{
			aspectW = w;
			aspectH = h;
			job.changed(false);
		}
	}

	public void setAspectRatioLocked(boolean locked)
	{
		if (locked != aspectRatioLocked)
		{
			aspectRatioLocked = locked;
			job.changed(false);
		}
	}

	public void setCropRect(Rectangle4d rect)
	{
		if (rect == null) rect = new Rectangle4d(0, 0, 1, 1);
		// Stored as a copy, so later changes to the caller's rectangle do not reach this part.
		final Rectangle4d r = new Rectangle4d(rect.x, rect.y, rect.w, rect.h);
		// Exact comparison: an equal rectangle returns here without touching the size or notifying
		// the job.
		if (r.x == cropRect.x && r.y == cropRect.y && r.w == cropRect.w && r.h == cropRect.h) return;
		adjustSizeAffectingSetting(() -> {
			cropRect = r;
			job.changed(doUpdateJobThumbnail);
		});
	}

	public void setFlipH(boolean value) { flipH.set(value); }

	public void setFlipV(boolean value) { flipV.set(value); }

	/**
	 * Takes the aspect ratio from the job's original size.
	 */
	public void setOriginalSize()
	{
		Size s = job.getOriginalSize();
		// The sides are truncated to int. While the original size is unknown, the aspect ratio
		// stays as it is.
		if (s != null) setAspect((int) s.width, (int) s.height);
	}
}
