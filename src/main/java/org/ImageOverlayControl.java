package org;

import javafx.geometry.Bounds;
import javafx.scene.image.ImageView;

import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Base for controls drawn over a preview image: holds the frame being shown and gives the size of
 * the image as it is displayed in the view.
 */
public abstract class ImageOverlayControl {

	/** The frame shown. */
	protected Image2Process i2p = null;

	/** When set, the next image update is skipped. */
	protected boolean isUpdatingFilters = false;

	protected abstract ImageView getImageView();

	/**
	 * Width of the image as shown in the view, in view pixels.
	 */
	protected double getImageShowingWidth() {
		return getImageShowingBounds().getWidth();
	}

	protected double getImageShowingHeight() {
		return getImageShowingBounds().getHeight();
	}

	private Bounds getImageShowingBounds() {
		// An ImageView's layout bounds are the fitted image size, with its ratio kept.
		return getImageView().getLayoutBounds();
	}

	/**
	 * Shrinks the frame to the view's fit size (it is only previewed); the given Mat is released
	 * when a smaller one is returned.
	 */
	protected Mat downsizeMat(Mat m) {
		ImageView iv = getImageView();
		double maxW = iv.getFitWidth(), maxH = iv.getFitHeight();
		// An empty Mat, or a view with no fit size set, gets the input back untouched.
		if (m == null || m.empty() || maxW <= 0 || maxH <= 0) return m;
		// One scale factor for both sides keeps the ratio. For example, 1920x1080 fitted into
		// 960x720 gives min(0.5, 0.667) = 0.5, so 960x540.
		double scale = Math.min(maxW / m.cols(), maxH / m.rows());
		// Never enlarges; the caller keeps its own Mat in that case.
		if (scale >= 1) return m;
		Mat small = new Mat();
		// INTER_AREA suits shrinking. The max(1, …) keeps a very thin frame from rounding to a
		// zero size.
		Imgproc.resize(m, small, new Size(Math.max(1, Math.round(m.cols() * scale)), Math.max(1, Math.round(m.rows() * scale))), 0, 0, Imgproc.INTER_AREA);
		// After this, the caller must use only the returned Mat.
		m.release();
		return small;
	}
}
