/*
 * Puts an overlay image over video frames through a per-pixel float mask. The overlay comes from a
 * video frame or from an image file. The mask is stored in the job's additional data, and resized
 * copies are cached for each target size. The setters only record the source and clear the caches;
 * loadOverlay does the actual reading. hasValidData then builds a mask at the overlay size when
 * needed. The part is active only when IS_USED_BY_APP is set and the instance is not read-only,
 * and read-only instances ignore every setter.
 */
package org.op.video.job.jobparts;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.tools.misc.StringTools;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterMaskedOverlay;
import org.op.video.filter.MaskMaker;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.meta.VideoFrameReader;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Overlay image applied through an overlay mask
 *
 */
public class JobPartMaskedOverlay extends JobPart
{
	/**
	 * Holds the overlay and mask prepared for one target size. Setting a new overlay releases the
	 * Mat held before, and clear releases the overlay.
	 */
	public class ResizeCache
	{
		private Mat resizedOverlay = null;
		private float[] resizedMask = null;

		public void clear()
		{
			resizedMask = null;
			CvTools.release(resizedOverlay);
			resizedOverlay = null;
		}

		public float[] getResizedMask() { return resizedMask; }

		public Mat getResizedOverlay() { return resizedOverlay; }

		public void setResizedMask(float[] resizedMask)
		{
			this.resizedMask = resizedMask;
		}

		public void setResizedOverlay(Mat resizedOverlay)
		{
			CvTools.release(this.resizedOverlay);
			this.resizedOverlay = resizedOverlay;
		}
	}

	/**
	 * Resize caches keyed by target size
	 */
	private final HashMap<Size, ResizeCache> resizeCaches = new HashMap<>();

	/**
	 * Whether the overlay part is used at all
	 */
	public static boolean IS_USED_BY_APP = false;

	/**
	 * Stays null until loadOverlay succeeds, and is set back to null when a video frame differs
	 * too much in size.
	 */
	private Mat overlayImage;

	/**
	 * A value of 0 or more picks a video frame. -1 means the overlay is read from overlayFile.
	 */
	private int overlayFrameIndex = 0;

	private String overlayFile = "";

	/**
	 * The mask is first made no larger than this in either dimension, then scaled up to the
	 * overlay size.
	 */
	public static final int MAX_MASK_SIZE = 1000;

	private final boolean readOnly;

	/**
	 * Thumbnail updates are off for this part. The constructor calls reset, which calls
	 * job.changed, so the job must not be null.
	 */
	public JobPartMaskedOverlay(Job job, boolean isReadOnly)
	{
		super(job, false);
		this.readOnly = isReadOnly;
		reset();
	}

	@Override
	public List<FilterBase> getFilters(boolean preView, Size sourceSize)
	{
		List<FilterBase> filters = new ArrayList<>();
		filters.add(new FilterMaskedOverlay(this));
		return filters;
	}

	public float[] getMask() { return job.getAdditionalData().getOverlayMask(); }

	public Mat getOverlay() { return overlayImage; }

	public String getOverlayFromFile() { return overlayFile; }

	public int getOverlayFromVideoFrameIndex() { return overlayFrameIndex; }

	/**
	 * @return Mask and image cache with mask for resized size of mat
	 */
	public ResizeCache getResizeCache(Size resizeSize)
	{
		// Creates an empty cache the first time a size is requested. Equal Size values share one
		// entry.
		if (!resizeCaches.containsKey(resizeSize)) resizeCaches.put(resizeSize, new ResizeCache());
		return resizeCaches.get(resizeSize);
	}

	public boolean hasValidData()
	{
		// True only when the overlay is loaded at the job's original size and a non-empty mask
		// exists.
		if (matchesJobSize())
		{
			boolean has = false;
			// has mask data and image
			if (has = (getMask() != null && getMask().length != 0))
			{
				// Builds a mask when none is cached for the overlay size and the stored mask does
				// not have one value per pixel. A 1920x1080 overlay needs 2,073,600 values.
				if ((resizeCaches.get(overlayImage.size()) == null || resizeCaches.get(overlayImage.size()).getResizedMask() == null) &&
					getMask().length != overlayImage.height() * overlayImage.width())
				{
					Size targetSize = overlayImage.size();

					MaskMaker maskMaker = new MaskMaker();

					// Makes the mask at a reduced size, scales it up to the overlay size, then
					// turns it back into floats. Each intermediate Mat is released.
					Size maskSize = CvTools.fitIn(targetSize.width, targetSize.height, MAX_MASK_SIZE, MAX_MASK_SIZE);
					Mat mask = maskMaker.getMask(getMask(), (int) maskSize.width, (int) maskSize.height);
					Mat resizedMask = CvTools.resize(mask, targetSize);
					CvTools.release(mask);

					float[] resizedMaskFloat = maskMaker.getMask(resizedMask);

					ResizeCache cache = this.new ResizeCache();
					cache.setResizedMask(resizedMaskFloat);
					// The cache holds the same Mat as overlayImage, so calling clear on this cache
					// would release the overlay itself.
					cache.setResizedOverlay(overlayImage);
					resizeCaches.put(targetSize, cache);
					CvTools.release(resizedMask);
				}
			}

			// has enough data to display
			if (has) return true;
		}

		return false;
	}

	private boolean matchesJobSize()
	{
		// Sizes are compared as whole pixels, after casting the job's original size to int.
		if (overlayImage != null && job.getOriginalSize() != null)
			if (overlayImage.width() == (int) job.getOriginalSize().width && overlayImage.height() == (int) job.getOriginalSize().height) return true;
		return false;
	}

	@Override
	public boolean isAvailable() { return !isImageJob(); }

	/**
	 * Read-only instances and a switched-off app flag always report disabled, whatever the stored
	 * enabled value.
	 */
	@Override
	public boolean isEnabled() { return super.isEnabled() && IS_USED_BY_APP && !readOnly; }

	public void loadOverlay()
	{
		// only modify if its not a read only instance
		if (readOnly) return;

		if (!IS_USED_BY_APP) return;

		// the previous overlay (also held by the caches) is released before it is replaced
		resizeCaches.clear();
		CvTools.release(overlayImage);

		// Converts the frame index to a time, for example frame 50 at 25 fps gives 2000 ms.
		if (overlayFrameIndex >= 0)
		{
			int ms = (int) (overlayFrameIndex / job.getFps() * 1000);
			String t = StringTools.getMsToTimeString(ms);

			overlayImage = new VideoFrameReader(job).getFrame(t);

			if (overlayImage != null && job.getOriginalSize() != null)
			{
				int widthDiff = Math.abs(overlayImage.width() - (int) job.getOriginalSize().width);
				int heightDiff = Math.abs(overlayImage.height() - (int) job.getOriginalSize().height);
				if (widthDiff != 0 || heightDiff != 0)
				{
					// Allows up to 5% of the smaller job dimension. For 1920x1080 that is 54
					// pixels, so a 1920x1072 frame is resized and a 1920x1000 frame is dropped.
					int maxDiff = (int) Math.min(0.05 * job.getOriginalSize().height, 0.05 * job.getOriginalSize().width);
					Mat frame = overlayImage;
					if (widthDiff < maxDiff && heightDiff < maxDiff) overlayImage = CvTools.resize(overlayImage, job.getOriginalSize());
					else overlayImage = null;
					// The decoded frame is released in both cases, since a resize returns a new
					// Mat.
					CvTools.release(frame);
				}
			}
		}
		// a negative frame index: the overlay comes from the file
		else overlayImage = CvTools.readImage(overlayFile);
	}

	@Override
	public boolean needsAnalysis() { return false; }

	@Override
	public void reset()
	{
		// Frame index 0 means the next load takes the first video frame.
		resizeCaches.clear();
		overlayImage = null;
		overlayFrameIndex = 0;
		overlayFile = "";
		setEnabled(false);
		// Notifies the job without a thumbnail refresh.
		job.changed(false);
	}

	public void setMask(float[] mask)
	{
		if (readOnly) return;
		// Cached masks come from the old mask, so they are dropped before the new mask is stored.
		resizeCaches.clear();
		// The mask is written under the job's write lock so readers of the additional data do not
		// see it halfway through.
		synchronized (job.getSyncWriteData())
		{
			job.getAdditionalData().setOverlayMask(mask);
		}
	}

	public void setOverlayFromFile(String overlayFile)
	{
		if (readOnly) return;
		resizeCaches.clear();
		this.overlayFile = overlayFile;

		// Switches to file mode only when the file exists; otherwise the previous frame index
		// stays in use.
		if ((new File(overlayFile + "")).exists()) overlayFrameIndex = -1;

		job.changed(false);
	}

	public void setOverlayFromVideoFrameIndex(int index)
	{
		// only modify if its not a read only instance
		if (readOnly) return;

		// Keeps the caches when the same frame is already loaded at the job size.
		if (this.overlayFrameIndex == index && matchesJobSize()) return;

		resizeCaches.clear();
		this.overlayFrameIndex = index;

		// only remove overlay file if a valid frame index was set
		if (index >= 0) overlayFile = "";

		job.changed(false);
	}
}
