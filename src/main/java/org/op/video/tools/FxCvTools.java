package org.op.video.tools;

import org.op.opencv.CvTools;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

/**
 * Conversions between OpenCV Mats and JavaFX images and colours.
 */
public class FxCvTools {

	public static Color getFxColorFromAwt(java.awt.Color c) {
		// AWT alpha 0..255 becomes FX opacity 0.0..1.0, so 128 gives about 0.5.
		return Color.rgb(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha() / 255.0);
	}

	/**
	 * A BGR, BGRA or grey Mat (8 or 16 bit) as an FX image; null for an empty Mat.
	 */
	public static Image getImage(Mat mat) {
		if (CvTools.isEmpty(mat))
			return null;
		Mat m = mat;
		if (m.depth() != CvType.CV_8U) {
			Mat m8 = CvTools.createMat();
			// 16-bit values are scaled by 1/256, so 65535 becomes 255. Other depths are converted
			// unscaled and saturated.
			m.convertTo(m8, CvType.CV_8U, m.depth() == CvType.CV_16U ? 1 / 256.0 : 1);
			m = m8;
		}
		Mat bgra = CvTools.createMat();
		if (m.channels() == 4)
			m.copyTo(bgra);
		else
			Imgproc.cvtColor(m, bgra, m.channels() == 1 ? Imgproc.COLOR_GRAY2BGRA : Imgproc.COLOR_BGR2BGRA);
		int w = bgra.cols();
		int h = bgra.rows();
		// 4 bytes per pixel, so 640x480 needs 1228800 bytes.
		byte[] data = new byte[w * h * 4];
		bgra.get(0, 0, data);
		// Only the temporary 8-bit copy is released, never the caller's Mat.
		if (m != mat)
			CvTools.release(m);
		CvTools.release(bgra);
		WritableImage img = new WritableImage(w, h);
		img.getPixelWriter().setPixels(0, 0, w, h, PixelFormat.getByteBgraInstance(), data, 0, w * 4);
		return img;
	}

	/**
	 * The FX image as a BGR Mat; null for a null image.
	 */
	public static Mat getMat(Image image) {
		if (image == null)
			return null;
		// Width and height are truncated to whole pixels.
		int w = (int) image.getWidth();
		int h = (int) image.getHeight();
		PixelReader pr = image.getPixelReader();
		byte[] data = new byte[w * h * 4];
		pr.getPixels(0, 0, w, h, PixelFormat.getByteBgraInstance(), data, 0, w * 4);
		Mat bgra = CvTools.createMat(h, w, CvType.CV_8UC4);
		bgra.put(0, 0, data);
		// The alpha channel is dropped.
		Mat bgr = CvTools.convertColorMode(bgra, Imgproc.COLOR_BGRA2BGR);
		CvTools.release(bgra);
		return bgr;
	}
}
