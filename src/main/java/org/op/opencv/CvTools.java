/*
 * Static helpers around OpenCV Mats: creating, cloning, color conversion, decoding, encoding,
 * loading, saving, resizing and releasing, plus conversion to and from AWT BufferedImages.
 * Creation through createMat or clone and disposal through release bump the matching Counters
 * entries. Many operations log a failure and return a copy of the bundled error image IMGPROCERR
 * instead of throwing, while readImage and fromBytes return null. Files are read and written as
 * byte arrays through FileTools, and OpenCV only encodes or decodes in memory.
 */
package org.op.opencv;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.round;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UnknownFormatConversionException;

import javax.imageio.ImageIO;

import org.op.opencv.effects.CvImageAdjustments;
import org.op.tools.Counters;
import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.general.RandomError;
import org.op.tools.misc.ImageTools;
import org.op.tools.misc.ResourceLoader;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class CvTools {
	public static final String[] SUPPORTED_IMAGE_EXTENSIONS_LOWERCASE = { "jpg", "jpeg", "png", "bmp", "tif", "tiff" };
	public static final BufferedImage IMGPROCERR_BI = ResourceLoader.getImage(CvImageAdjustments.class.getResourceAsStream("/org/op/opencv/res/img_proc_err.jpg"));
	/**
	 * Declared after IMGPROCERR_BI because static fields initialize in textual order and getMat
	 * needs the loaded BufferedImage.
	 */
	public static final Mat IMGPROCERR = getMat(IMGPROCERR_BI);

	/**
	 * JMat(Mat) allocates a new buffer and copies the data, so the result is independent of m and
	 * must be released separately.
	 */
	public static JMat clone(Mat m) {
		Counters.inc(Counters.COUNT_MAT_CREATED);
		return new JMat(m);
	}

	public static Mat convertColorMode(Mat in, int convmode) {
		try {
			JMat out = createMat();
			Imgproc.cvtColor(in, out, convmode);
			return out;
		} catch (Exception e) {
			JavaApplication.log(e);
			return CvTools.clone(IMGPROCERR);
		}
	}

	public static JMat createMat() {
		Counters.inc(Counters.COUNT_MAT_CREATED);
		return new JMat();
	}

	public static JMat createMat(int rows, int cols, int type) {
		Counters.inc(Counters.COUNT_MAT_CREATED);
		return new JMat(rows, cols, type, new Scalar(0));
	}

	public static JMat createMat(int rows, int cols, int type, Scalar initial) {
		Counters.inc(Counters.COUNT_MAT_CREATED);
		return new JMat(rows, cols, type, initial);
	}

	public static JMat createMat(Mat mat, Rect region) {
		Counters.inc(Counters.COUNT_MAT_CREATED);
		return new JMat(mat, region);
	}

	public static JMat createMat(Size s, int type) {
		Counters.inc(Counters.COUNT_MAT_CREATED);
		return new JMat(s, type);
	}

	public static JMat createMat(Size s, int type, Scalar initial) {
		Counters.inc(Counters.COUNT_MAT_CREATED);
		return new JMat(s, type, initial);
	}

	/**
	 * Fits w by h inside targetw by targeth while keeping the aspect ratio, and the limiting side
	 * takes the target size exactly. Example: 200x100 into 100x100 gives xscale 0.5 and yscale
	 * 1.0, so width limits and the result is 100x50. Each side is at least 1.
	 */
	public static Size fitIn(final double w, final double h, final double targetw, final double targeth) {
		double xscale = targetw / w;
		double yscale = targeth / h;
		Size rs;
		if (xscale < yscale) {
			rs = new Size(max(1.0, targetw), max(1.0, round(h * xscale)));
		} else {
			rs = new Size(max(1.0, round(w * yscale)), max(1.0, targeth));
		}
		return rs;
	}

	public static JMat fromBytes(final byte[] b) {
		return fromBytes(b, Imgcodecs.IMREAD_COLOR); // bgr
	}

	/**
	 * Returns null if wrapping or decoding throws.
	 */
	public static JMat fromBytes(final byte[] b, final int imreadMode) {
		try {
			MatOfByte mobt = new MatOfByte(b);
			JMat rm = CvTools.imdecode(mobt, imreadMode);
			CvTools.release(mobt);
			return rm;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Flattens the Mat row by row into rows*cols floats, reading one element at a time. getMask
	 * rebuilds a CV_32FC1 Mat from such an array.
	 */
	public static float[] getArr(Mat input) {
		float[] arr = new float[input.rows() * input.cols()];
		int i = 0;
		float[] v = new float[1];

		for (int r = 0; r < input.rows(); r++) {
			for (int c = 0; c < input.cols(); c++) {
				input.get(r, c, v);
				arr[i++] = v[0];
			}
		}
		return arr;
	}

	/**
	 * ext, such as ".png", picks the encoder. The encoded bytes are copied out before the buffer
	 * is released.
	 */
	public static byte[] getBytes(final Mat m, final String ext) {
		MatOfByte mob = new MatOfByte();
		Imgcodecs.imencode(ext, m, mob);
		byte[] rb = mob.toArray();
		CvTools.release(mob);
		return rb;
	}

	/**
	 * On failure the error is logged and the channels collected so far, possibly none, are
	 * returned.
	 */
	public static List<Mat> getChannels(Mat in) {
		List<Mat> chs = new ArrayList<>();
		try {
			Core.split(in, chs);
		} catch (Exception e) {
			JavaApplication.log(e);
		}
		return chs;
	}

	public static BufferedImage getImage(final Mat mat) {
		try {
			InputStream in = getImageInputStream(mat);

			BufferedImage bi = ImageIO.read(in);
			in.close();

			return bi;
		} catch (Exception e) {
			JavaApplication.log(e);
			return ImageTools.deepCopy(IMGPROCERR_BI);
		}
	}

	/**
	 * Four-channel images are encoded as PNG to keep alpha, and the rest as BMP. A 16-bit input is
	 * first scaled to 8 bits (65280 becomes 255) and copied back into the caller's mat, which
	 * therefore changes type. Returns null after logging if any step throws.
	 */
	public static InputStream getImageInputStream(final Mat mat) {
		try {
			MatOfByte mob = new MatOfByte();
			Mat m = CvTools.createMat();

			if (mat.channels() == 4) {
				if (mat.type() == CvType.CV_16UC4) {
					mat.convertTo(m, CvType.CV_8UC4, 1 / 256.0);
					m.copyTo(mat);
				}
				Imgcodecs.imencode(".png", mat, mob);
			} else {
				if (mat.type() == CvType.CV_16UC3) {
					mat.convertTo(m, CvType.CV_8UC3, 1 / 256.0);
					m.copyTo(mat);
				}
				Imgcodecs.imencode(".bmp", mat, mob);
			}

			byte[] arr = mob.toArray();

			CvTools.release(m);
			CvTools.release(mob);

			return (ByteArrayInputStream) RandomError.makeNull(new ByteArrayInputStream(arr), 0.0);
		} catch (Exception e) {
			JavaApplication.log(e);
			return null;
		}
	}

	/**
	 * s is width by height, so the Mat has s.height rows. arr must hold at least rows*cols values,
	 * consumed row by row.
	 */
	public static JMat getMask(final float[] arr, final Size s) {
		JMat out = createMat(s, CvType.CV_32FC1);
		int i = 0;
		for (int r = 0; r < out.rows(); r++) {
			for (int c = 0; c < out.cols(); c++) {
				double[] dbArr = new double[1];
				dbArr[0] = arr[i++];
				out.put(r, c, dbArr);
			}
		}
		return out;
	}

	/**
	 * The loop only repeats after INT_ARGB types are converted to 4BYTE_ABGR, which then takes the
	 * alpha path below. 3BYTE_BGR and BYTE_GRAY map straight onto 8-bit Mats because their byte
	 * order already matches OpenCV's. Any other type is converted to 3BYTE_BGR, which drops alpha.
	 * A null image gives null.
	 */
	public static JMat getMat(BufferedImage bi) {
		while (true) {
			if (bi == null) {
				return null;
			} else if (bi.getType() == BufferedImage.TYPE_3BYTE_BGR) {
				return imageToMat(bi, CvType.CV_8UC3);
			} else if (bi.getType() == BufferedImage.TYPE_BYTE_GRAY) {
				return imageToMat(bi, CvType.CV_8UC1);
			} else if (bi.getType() == BufferedImage.TYPE_4BYTE_ABGR || bi.getType() == BufferedImage.TYPE_4BYTE_ABGR_PRE) {
				break;
			} else if (bi.getType() == BufferedImage.TYPE_INT_ARGB || bi.getType() == BufferedImage.TYPE_INT_ARGB_PRE) {
				bi = ImageTools.convert(bi, BufferedImage.TYPE_4BYTE_ABGR);
				continue;
			} else {
				return imageToMat(ImageTools.convert(bi, BufferedImage.TYPE_3BYTE_BGR), CvType.CV_8UC3);
			}
		}

		JMat output = imageToMat(bi, CvType.CV_8UC4);

		// reorder ABGR channels to BGRA
		List<Mat> chs = new ArrayList<>();
		Core.split(output, chs);
		List<Mat> col = new ArrayList<>();
		// Indices 1,2,3,0 pick B,G,R,A out of the A,B,G,R split, and the merge writes the result
		// back into output.
		col.add(chs.get(1));
		col.add(chs.get(2));
		col.add(chs.get(3));
		col.add(chs.get(0));
		Core.merge(col, output);

		CvTools.release(col);
		CvTools.release(chs);
		return output;
	}

	/**
	 * Copies the raster's backing array straight into a new Mat, so the Mat type must match the
	 * image's byte layout. channel is a full CvType, not a channel count.
	 */
	private static JMat imageToMat(final BufferedImage bi, final int channel) {
		try {
			byte[] data;
			DataBuffer dbuff = bi.getRaster().getDataBuffer();
			if (dbuff instanceof DataBufferInt) {
				int[] arr = ((DataBufferInt) dbuff).getData();
				data = new byte[arr.length];
				for (int i = 0; i < arr.length; i++) {
					data[i] = (byte) arr[i];
				}
			} else {
				data = ((DataBufferByte) dbuff).getData();
			}
			JMat mat = createMat(bi.getHeight(), bi.getWidth(), channel);
			mat.put(0, 0, data);
			return mat;

		} catch (Exception e) {
			JavaApplication.log(e);
			return CvTools.clone(IMGPROCERR);
		}
	}

	public static MatOfPoint2f getPoint2f(MatOfPoint mat) {
		MatOfPoint2f mat2 = new MatOfPoint2f();
		mat.convertTo(mat2, CvType.CV_32FC2);
		return mat2;
	}

	public static void getRectSubPix(Mat image, Size patchSize, Point center, Mat patch) {
		// OpenCV's getRectSubPix takes only 1- or 3-channel images. Other counts, such as BGRA,
		// are split, sampled one channel at a time and merged into patch.
		if (image.channels() == 1 || image.channels() == 3) {
			Imgproc.getRectSubPix(image, patchSize, center, patch);
			return;
		}
		List<Mat> chs = new ArrayList<>();
		List<Mat> col = new ArrayList<>();
		Core.split(image, chs);
		for (Mat m : chs) {
			Mat m2 = createMat();
			Imgproc.getRectSubPix(m, patchSize, center, m2);

			col.add(m2);
		}
		Core.merge(col, patch);
		CvTools.release(chs);
		CvTools.release(col);
	}

	/**
	 * Builds a black canvas as wide and tall as the larger input. The left half of image1 goes
	 * into its left half and the right half of image2 into its right half, and a source whose size
	 * differs from its half is padded with zeros at the bottom and right. Returns null if either
	 * input is null.
	 */
	public static JMat getSideBySide(Mat image1, Mat image2) {
		if (image2 == null || image1 == null) {
			return null;
		}

		final double h1 = image1.height();
		final double w1 = image1.width();

		final double h2 = image2.height();
		final double w2 = image2.width();

		final double wt = max(w2, w1);
		final double ht = max(h2, h1);

		try {
			final int w = (int) wt;
			// This is 1 for an odd width and 0 otherwise, and it goes to the right half. Example:
			// w 101 gives (101/2)<<1 = 100, so remainder is 1 and the halves are 50 and 51
			// columns.
			final int remainder = abs((w / 2 << 1) - w);

			JMat image = createMat(new Size(wt, ht), image1.type());
			image.setTo(new Scalar(0, 0, 0));

			// imagel and imager are region views sharing the canvas's data, so copying into them
			// writes into image.
			JMat imagel = createMat(image, new Rect(0, 0, (int) (wt / 2), (int) ht));
			imagel.setTo(new Scalar(255, 0, 0));
			JMat imager = createMat(image, new Rect((int) (wt / 2), 0, (int) (wt / 2) + remainder, (int) ht));
			imager.setTo(new Scalar(0, 255, 0));

			Mat imagel2 = image1.submat(0, (int) h1, 0, (int) (w1 / 2));
			if (!imagel.size().equals(imagel2.size())) {
				imagel2 = CvTools.clone(imagel2);
				Core.copyMakeBorder(imagel2, imagel2, 0, abs(imagel.height() - imagel2.height()), 0, abs(imagel.width() - imagel2.width()), 0, new Scalar(0));
			}

			Mat imager2 = image2.submat(0, (int) h2, (int) (w2 / 2), (int) w2);
			if (!imager.size().equals(imager2.size())) {
				imager2 = CvTools.clone(imager2);
				Core.copyMakeBorder(imager2, imager2, 0, abs(imager.height() - imager2.height()), 0, abs(imager.width() - imager2.width()), 0, new Scalar(0));
			}

			imagel2.copyTo(imagel);
			imager2.copyTo(imager);
			CvTools.release(imagel2);
			CvTools.release(imager2);
			CvTools.release(imagel);
			CvTools.release(imager);

			return image;
		} catch (Exception e) {
			JavaApplication.log(e);
			return CvTools.clone(IMGPROCERR);
		}
	}

	/**
	 * Copies OpenCV's decoded result into a counted JMat and releases the original. An undecodable
	 * buffer yields an empty Mat.
	 */
	public static JMat imdecode(Mat buf, int flags) {
		Mat m = Imgcodecs.imdecode(buf, flags);
		JMat nm = new JMat(m);
		CvTools.release(m);
		return nm;
	}

	/**
	 * Encodes in memory by the filename's extension and writes the bytes with FileTools. Write
	 * failures are logged and swallowed, while exceptions from the encoder propagate.
	 */
	public static void imwrite(String filename, Mat img) {

		MatOfByte mob = new MatOfByte();
		try {
			Imgcodecs.imencode(filename, img, mob);
			FileTools.writeByteArrayToFile(filename, mob.toArray());
		} catch (IOException e1) {
			JavaApplication.log(e1);
			return;
		} finally {
			CvTools.release(mob);
		}

	}

	public static void imwrite(String filename, Mat image, MatOfInt params) {

		MatOfByte mob = new MatOfByte();
		try {
			Imgcodecs.imencode(filename, image, mob, params);
			FileTools.writeByteArrayToFile(filename, mob.toArray());
		} catch (IOException e1) {
			JavaApplication.log(e1);
			return;
		} finally {
			CvTools.release(mob);
		}
	}

	/**
	 * True for null as well as for a Mat with no rows or no columns.
	 */
	public static boolean isEmpty(Mat image) {
		if (image == null || image.rows() == 0 || image.cols() == 0) {
			return true;
		}
		return false;
	}

	public static JMat loadImage(String imagePath) {
		return loadImage(imagePath, Imgcodecs.IMREAD_COLOR); // bgr
	}

	/**
	 * Non-CV_8UC3 results are converted to 8 bits per channel; the channel count stays, so
	 * IMREAD_UNCHANGED may yield 1 or 4 channels here.
	 */
	public static JMat loadImage(String imagePath, int imreadMode) {
		try {
			// readImage returns null when a read fails, so image.type() throws and the catch
			// returns the error image instead.
			JMat image = readImage(imagePath, imreadMode);
			if (image.type() == CvType.CV_8UC3) {
				return image;
			} else {
				JMat imageF32 = createMat(image.size(), CvType.CV_8UC3);
				// The 1/256 scale maps 16-bit depth to 8 bits (65280 becomes 255), and other
				// depths are converted unscaled.
				image.convertTo(imageF32, CvType.CV_8UC3, image.depth() == CvType.CV_16U ? 1 / 256.0 : 1);
				CvTools.release(image);
				return imageF32;
			}
		} catch (Exception e) {
			JavaApplication.log(e);
			return CvTools.clone(IMGPROCERR);
		}
	}

	/**
	 * Gives a 4-channel image by adding alpha to 1- or 3-channel input.
	 */
	public static JMat loadImageBgra(String imagepath) {
		// With IMREAD_UNCHANGED the loaded image may have 1, 3 or 4 channels, and a 4-channel
		// image is returned as loaded.
		JMat m = loadImage(imagepath, Imgcodecs.IMREAD_UNCHANGED);
		Mat mp = null;
		if (m.channels() == 3) {
			mp = convertColorMode(m, Imgproc.COLOR_BGR2BGRA);
		} else if (m.channels() == 1) {
			mp = convertColorMode(m, Imgproc.COLOR_GRAY2BGRA);
		}
		if (mp != null) {
			CvTools.release(m);
			m = CvTools.clone(mp);
			CvTools.release(mp);
		}
		return m;
	}

	/**
	 * Files that fail to read or decode are skipped, so the result can be shorter than imageFiles
	 * and its indices need not match.
	 */
	public static List<Mat> loadImages(String[] imageFiles, int imreadMode) {
		List<Mat> images = new ArrayList<>();
		for (String filename : imageFiles) {
			JMat img = readImage(filename, imreadMode);
			if (img != null && !img.empty()) {
				images.add(img);
			}
		}

		return images;
	}

	/**
	 * The input channels are released after merging, so callers must not use them afterwards.
	 */
	public static void mergeAndReleaseChannels(List<Mat> mats, Mat outmat) {
		Core.merge(mats, outmat);
		CvTools.release(mats);
	}

	public static Mat readImage(String imagePath) {
		return readImage(imagePath, Imgcodecs.IMREAD_COLOR);
	}

	/**
	 * Returns null on any failure, including a missing file, and the byte buffer is released in
	 * every case through finally.
	 */
	public static JMat readImage(String imagePath, int imreadMode) {
		MatOfByte mob = null;
		try {
			byte[] ba = null;
			ba = FileTools.readByteArrayFromFile(imagePath);

			mob = new MatOfByte(ba);
			return imdecode(mob, imreadMode);
		} catch (Exception e) {
			return null;
		} finally {
			CvTools.release(mob);
		}
	}

	/**
	 * Exceptions are swallowed, so one failing Mat ends the loop without reaching the caller. A
	 * List argument resolves to the overload below, which does not catch.
	 */
	public static void release(final Collection<Mat> mats) {
		try {
			for (Mat mat : mats) {
				release(mat);
			}
		} catch (Exception e) {
		}
	}

	public static void release(final List<Mat> mats) {
		if (mats != null) {
			for (Mat mat : mats) {
				release(mat);
			}
		}
	}

	/**
	 * Null is ignored, and only non-null releases count toward COUNT_MAT_RELEASED.
	 */
	public static void release(final Mat mat) {
		if (mat != null) {
			mat.release();
			Counters.inc(Counters.COUNT_MAT_RELEASED);
		}
	}

	public static Mat resize(Mat m, Size dsize) {
		return resize(m, dsize, false);
	}

	public static Mat resize(Mat m, Size dsize, boolean sharpen) {
		try {
			// Null gives null. An empty Mat, or one already at the target size after rounding,
			// comes back as a clone, so the caller owns the result either way.
			if (m == null || m.width() == 0 || m.height() == 0 || (m.width() == round(dsize.width) && m.height() == round(dsize.height))) {
				if (m == null) {
					return null;
				}
				return CvTools.clone(m);
			}
			Mat sharpened = null;
			if (sharpen) {
				// The sharpened copy stands in for m and is released after resizing, which leaves
				// the caller's Mat untouched.
				m = sharpened = sharpenUSM(m);
			}
			JMat mr = CvTools.createMat();
			double fx = 0;
			double fy = 0;
			int interpolation = Imgproc.INTER_CUBIC;
			// INTER_AREA is used only when shrinking in both dimensions, and INTER_CUBIC covers
			// enlargement or mixed changes. fx and fy of 0 let dsize alone set the output size.
			if (dsize.height < m.height() && dsize.width < m.width()) {
				interpolation = Imgproc.INTER_AREA;
			}
			Imgproc.resize(m, mr, dsize, fx, fy, interpolation);
			CvTools.release(sharpened);
			return mr;
		} catch (Exception e) {
			JavaApplication.log(e);
			return CvTools.clone(IMGPROCERR);
		}
	}

	/**
	 * Only "jpg", saved at JPEG quality 100, and "png" are accepted, compared case-insensitively.
	 * Any other extension, "jpeg" included, is logged as an error and nothing is written.
	 */
	public static void saveImg(Mat img, File file) {
		try {
			String path = file.getAbsolutePath();
			String extedit = FileTools.getExtension(path).toLowerCase();
			if (extedit.equals("jpg")) {
				MatOfInt mip = new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, 100);
				CvTools.imwrite(path, img, mip);
				CvTools.release(mip);
			} else if (extedit.equals("png")) {
				CvTools.imwrite(path, img);
			} else {
				throw new UnknownFormatConversionException("Cannot save " + path + ". Must be png or jpg");
			}
		} catch (Exception e) {
			JavaApplication.log(e);
			return;
		}
	}

	public static void saveImg(Mat img, String path) {
		saveImg(img, new File(path));
	}

	public static JMat sharpenUSM(Mat in) {
		final double sharpPercent = 1.4;
		return sharpenUSM(in, sharpPercent);
	}

	/**
	 * Unsharp mask: out = in*p + blur*(1-p). With the default p of 1.4 this is in + 0.4*(in -
	 * blur), which boosts the detail a sigma-3 Gaussian removes. A zero kernel size lets OpenCV
	 * derive the kernel from sigma.
	 */
	public static JMat sharpenUSM(Mat in, double sharpPercent) {
		try {
			JMat out = createMat();
			Imgproc.GaussianBlur(in, out, new Size(0, 0), 3);
			Core.addWeighted(in, sharpPercent, out, 1 - sharpPercent, 0, out);
			return out;
		} catch (Exception e) {
			JavaApplication.log(e);
			return CvTools.clone(IMGPROCERR);
		}
	}

	/**
	 * Returns a new Mat, or the error image if undistortion throws.
	 */
	public static Mat undistort(Mat src, Mat cameraMatrix, Mat distCoeffs) {
		try {
			JMat m = createMat();
			Calib3d.undistort(src, m, cameraMatrix, distCoeffs);
			return m;
		} catch (Exception e) {
			JavaApplication.log(e);
			return CvTools.clone(IMGPROCERR);
		}
	}
}
