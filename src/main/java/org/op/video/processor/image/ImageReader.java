package org.op.video.processor.image;

import org.op.opencv.CvTools;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

/**
 * Reads images of a job into Image2Process objects.
 */
public class ImageReader {

	/**
	 * Wraps a Mat (frame 0) for the job.
	 */
	public Image2Process createI2p(Job job, Mat mat) {
		return new Image2Process(0, 0, mat, job);
	}

	/**
	 * Loads the job's image file (3 channels), or null when it can't be read.
	 */
	public Image2Process read(Job job) {
		Mat mat = CvTools.loadImage(job.getInputFile().getReadFileName());
		// An empty or unreadable file gives null rather than an empty Mat.
		if (CvTools.isEmpty(mat))
			return null;
		return createI2p(job, mat);
	}
}
