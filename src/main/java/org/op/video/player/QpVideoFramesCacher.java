package org.op.video.player;

import java.util.List;

import org.op.tools.threading.pipeline.PipelineProcessor;
import org.op.video.filter.FilterBase;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderBase;
import org.op.video.processor.image.ImageFilterer;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Decodes the frames of the buffer's job from a start frame on, filters them with the preview
 * filters and adds them to the buffer's frames cache, until the end of the video or a stop.
 */
public class QpVideoFramesCacher extends QpVideoFramesReaderBase
{
	private final VideoFramesBuffer buffer;
	private final FramesCache cache;
	private final Job job;
	private final int startFrame;
	private final Size size;
	private final boolean filtered;
	private List<FilterBase> filters = null;
	private CutSection filtersSection = null;

	QpVideoFramesCacher(VideoFramesBuffer buffer, FramesCache cache, int startFrame, boolean filtered)
	{
		this.buffer = buffer;
		this.cache = cache;
		this.job = buffer.job;
		this.startFrame = startFrame;
		// The decode size is fixed when the cacher is made, so a new width needs a new cacher.
		this.size = getDecodeSize(job, buffer.vidWidth);
		this.filtered = filtered;
	}

	/**
	 * The enabled cut section holding the frame, or null.
	 */
	private CutSection getSection(int frameIndex)
	{
		try
		{
			// The first enabled section holding the frame wins, with its end frame excluded. A
			// failure reading the sections gives null, so the job's own settings apply.
			for (CutSection cs : job.getCutSections().getList())
				if (cs.isEnabled() && cs.getStartFrame() <= frameIndex && frameIndex < cs.getEndFrame())
					return cs;
		} catch (Exception e)
		{
		}
		return null;
	}

	@Override
	protected boolean handleFrame(Image2Process i2p)
	{
		// A cacher replaced on the buffer stops at its next frame, so only the newest one fills
		// the cache.
		if (cancelled || buffer.cacher != this)
			return false;
		Mat frame = i2p.getMat();
		Mat filteredFrame = frame;
		i2p.setCutSection(getSection(i2p.getFrameIndex()));
		if (filtered)
		{
			// The filters are rebuilt only when the section changes, because each section may
			// carry its own settings.
			if (filters == null || filtersSection != i2p.getCutSection())
			{
				filters = i2p.getJobParts().getFilters(true, size);
				filtersSection = i2p.getCutSection();
			}
			// The filters work on a clone, so the original Mat is kept for the unfiltered image.
			i2p.setMat(frame.clone());
			new ImageFilterer(filters).filter(i2p);
			filteredFrame = i2p.getMat();
		}
		CachedFrame cf = new CachedFrame(i2p.getFrameIndex(), frame, filteredFrame, i2p.getOutMultiplyCount());
		// When unfiltered, both names hold the same Mat, which must be released only once.
		if (filteredFrame != frame)
			filteredFrame.release();
		frame.release();
		// Returning false stops the reading: when the cache refuses the frame, or on cancel.
		return cache.addFrame(cf) && !cancelled;
	}

	/**
	 * Buffers until the end of the video (blocking).
	 */
	void run()
	{
		int count = job.getFramesCount();
		// A frame count of 0 or less reads until the stream ends.
		Exception e = readFrames(job, null, startFrame, count > 0 ? count : Integer.MAX_VALUE, size);
		if (e != null)
			org.op.tools.app.JavaApplication.log(e);
	}

	@Override
	protected void setPipeline(PipelineProcessor pipeline)
	{
		super.setPipeline(pipeline);
		// Only the current cacher hands its pipeline to the buffer.
		if (buffer.cacher == this)
			buffer.pipeline = pipeline;
	}
}
