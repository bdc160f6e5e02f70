package org.op.video.processor.image;

import java.util.List;

import org.op.video.filter.FilterBase;
import org.op.video.processor.Image2Process;

/**
 * Runs a list of per-frame filters, in order, on one image.
 */
public class ImageFilterer {
	private final List<FilterBase> filters;

	public ImageFilterer(List<FilterBase> filters) {
		this.filters = filters;
	}

	/**
	 * Applies every filter in place on the image's Mat.
	 */
	public void filter(Image2Process i2p) {
		// Each filter sees the previous filter's result, so order matters. An empty list leaves
		// the image as it is.
		for (FilterBase filter : filters)
			filter.process(i2p);
	}
}
