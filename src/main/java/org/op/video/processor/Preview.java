package org.op.video.processor;

import org.op.opencv.CvTools;
import org.op.video.job.Job;
import org.op.video.processor.image.ImageFilterer;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Small previews of a job's filters.
 */
public class Preview {

	/**
	 * Filters a copy of the image, made to fit into maxWidth x maxHeight (never larger), with the
	 * job's preview filters.
	 * 
	 * @return the filtered image, a new Mat
	 */
	public Mat getPreview(Job job, Image2Process i2p, int maxWidth, int maxHeight) {
		Mat src = i2p.getMat();
		Size size = src.size();
		// Images are only shrunk, never enlarged: a 400x300 image stays 400x300 in an 800x600 box.
		if (src.width() > maxWidth || src.height() > maxHeight)
			size = CvTools.fitIn(src.width(), src.height(), maxWidth, maxHeight);
		Mat small = CvTools.resize(src, size);
		Image2Process preview = new Image2Process(i2p.getFrameIndex(), 0, small, job);
		// The section is kept, so the preview uses that frame's section settings.
		preview.setCutSection(i2p.getCutSection());
		// The filters are built for the preview size, not the source size.
		new ImageFilterer(job.getFilters(true, size)).filter(preview);
		return preview.getMat();
	}
}
