package org.op.video.job;

import javafx.scene.image.Image;

import org.op.opencv.CvTools;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

/**
 * An OpenCV image together with its FX image, which is made on first request.
 */
public class MatImagePair {
	public Mat mat = null;
	private Image image = null;

	public MatImagePair() {
	}

	public synchronized Mat getMat() {
		return mat;
	}

	public synchronized void setMat(Mat mat) {
		this.mat = mat;
		// Dropping the image makes the next getImage build it from the new mat. The old mat is not
		// released here.
		this.image = null;
	}

	public synchronized Image getImage() {
		// Made on the first request; stays null while the mat is empty.
		if (image == null && !CvTools.isEmpty(mat)) {
			image = FxCvTools.getImage(mat);
		}
		return image;
	}

	/**
	 * Frees the native memory; the pair is empty afterwards.
	 */
	public synchronized void release() {
		CvTools.release(mat);
		mat = null;
		image = null;
	}
}
