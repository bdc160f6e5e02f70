package org.op.video.processor;

import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.video.filter.FilterBase;
import org.op.video.job.Job;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputCodecPhoto;
import org.op.video.processor.image.ImageFilterer;
import org.op.video.processor.image.ImageReader;

/**
 * Exports a photo job: reads the photo, runs the filters and writes it with the job's photo codec.
 */
public class ImageProcessor {
	private final Job job;
	private final List<FilterBase> filters;

	public ImageProcessor(Job job, List<FilterBase> filters) {
		this.job = job;
		this.filters = filters;
	}

	/**
	 * @param justPrep
	 *            only read the photo, write nothing
	 * @return true when the photo was written
	 */
	public boolean process(boolean justPrep) {
		try {
			OutputCodec codec = job.getOutputSettings().getOutCodec();
			// The codec is checked before reading, so a job with a video codec fails without
			// loading the photo.
			if (!(codec instanceof OutputCodecPhoto)) {
				JavaApplication.log("no photo codec for " + job.getInputFile().getFileName());
				return false;
			}
			Image2Process i2p = new ImageReader().read(job);
			if (i2p == null) {
				JavaApplication.log("can't read " + job.getInputFile().getReadFileName());
				return false;
			}
			// In prep mode, a photo that can be read is the whole check.
			if (justPrep)
				return true;
			new ImageFilterer(filters).filter(i2p);
			((OutputCodecPhoto) codec).write(i2p, false);
			return true;
		} catch (Exception e) {
			JavaApplication.log(e);
			return false;
		}
	}
}
