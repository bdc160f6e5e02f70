/*
 * Each test enables one filter family on a 160x120 photo job and exports it as PNG through
 * JobProcessor. The PNG is read back with OpenCV and compared with the unfiltered export made
 * before each test. Helpers measure the mean, mean absolute difference, standard deviation,
 * Laplacian sharpness, blue-red spread and the count of pixels near a colour. Some tests first
 * make their own source with ffmpeg filters. The last test calls one rounded-corners filter from
 * parallel threads on frames of two sizes.
 */
package org.op.video.filter;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.op.TestMedia;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.JobProcessor;
import org.op.video.job.codec.CodecPng;
import org.op.video.job.jobparts.*;
import org.op.video.processor.Image2Process;
import org.op.video.storedimages.StoredImage;
import org.op.video.storedimages.StoredImageLibrary;
import org.opencv.core.*;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/** Each filter family enabled alone on a photo job, exported through JobProcessor, against the unfiltered export. */
class FiltersTest {

	/**
	 * The job, its parts and the base export are rebuilt by plainExport before every test, so
	 * settings changed in one test do not reach another.
	 */
	Job job;
	JobParts parts;
	Mat base;

	@BeforeEach
	void plainExport() throws Exception {
		job = photoJob(TestMedia.image("filters.png", "160x120"));
		parts = job.getJobParts();
		base = export(job);
	}

	/**
	 * Every part is reset so a plain export gives the unfiltered picture, and PNG output avoids
	 * lossy compression in the comparisons.
	 */
	static Job photoJob(String file) throws Exception {
		Job j = JobFactory.getJob(file);
		j.getJobParts().reset();
		j.getOutputSettings().setOutCodec(new CodecPng());
		return j;
	}

	static Mat export(Job j) {
		// The output file is deleted first so imread reads this export, not an earlier one.
		File out = new File(TestMedia.DIR, "out-" + new File(j.getInputFile().getFileName()).getName());
		out.delete();
		j.getOutputSettings().setExplicitOutputFile(out.getAbsolutePath());
		assertTrue(new JobProcessor(TestMedia.DIR.getAbsolutePath()).process(j, false));
		// imread loads with its default flag, which gives a 3-channel BGR Mat, the layout the
		// channel indices below rely on.
		return Imgcodecs.imread(out.getPath());
	}

	static Mat gray(Mat m) {
		Mat g = new Mat();
		Imgproc.cvtColor(m, g, Imgproc.COLOR_BGR2GRAY);
		return g;
	}

	static double mean(Mat m) {
		Scalar s = Core.sumElems(m);
		// sumElems returns four channel sums, with unused channels at 0. Dividing by pixels and
		// channels gives the mean per value: a 2x2 3-channel Mat of 100 gives 1200/4/3 = 100.
		return (s.val[0] + s.val[1] + s.val[2] + s.val[3]) / m.total() / m.channels();
	}

	static double diff(Mat a, Mat b) {
		Mat d = new Mat();
		// absdiff needs both Mats to have the same size and type, which holds for exports of the
		// same job.
		Core.absdiff(a, b, d);
		return mean(d);
	}

	static double std(Mat m) {
		MatOfDouble mu = new MatOfDouble(), sd = new MatOfDouble();
		Core.meanStdDev(m, mu, sd);
		return sd.get(0, 0)[0];
	}

	static double sharpness(Mat m) {
		Mat l = new Mat();
		// The Laplacian is taken in 64-bit so negative responses are kept; blurring lowers its
		// standard deviation and sharpening raises it.
		Imgproc.Laplacian(gray(m), l, CvType.CV_64F);
		return std(l);
	}

	/** Mean difference of the blue and red channels: 0 when grey. */
	static double spread(Mat m) {
		Mat b = new Mat(), r = new Mat();
		// In BGR, channel 0 is blue and channel 2 is red.
		Core.extractChannel(m, b, 0);
		Core.extractChannel(m, r, 2);
		return diff(b, r);
	}

	/** Pixels within 60 of the BGR colour. */
	static int count(Mat m, double b, double g, double r) {
		Mat mask = new Mat();
		// Each channel allows ±60, so count(m, 0, 0, 255) accepts blue and green up to 60 and red
		// from 195 up.
		Core.inRange(m, new Scalar(b - 60, g - 60, r - 60), new Scalar(b + 60, g + 60, r + 60), mask);
		return Core.countNonZero(mask);
	}

	@Test
	void colorContrast() throws Exception {
		Job flat = photoJob(TestMedia.make("flat.png", Arrays.asList("-f", "lavfi", "-i", "testsrc=size=160x120:rate=1",
				"-vf", "eq=contrast=0.5", "-frames:v", "1")));
		// The export of the low-contrast source with no filter is the reference for every step
		// below.
		Mat plain = export(flat);
		JobPartColor c = flat.getJobParts().getColor();
		c.setEnabled(true);
		c.setExposure(-1.0);
		// Exposure -1 is expected to halve the mean: a reference mean of 120 must give 60, within
		// 3.
		assertEquals(mean(plain) / 2, mean(export(flat)), 3);

		// Each step resets the colour part and enables it again, so only the one setting under
		// test differs from the reference.
		c.reset();
		c.setEnabled(true);
		c.setSaturation(0);
		// The test pattern has colour, so its blue-red spread is above 20, and saturation 0 must
		// bring it below 2.
		assertTrue(spread(plain) > 20);
		assertTrue(spread(export(flat)) < 2);

		c.reset();
		c.setEnabled(true);
		c.setVignette(100);
		Mat r = export(flat);
		// Rows 0-9 and columns 150-159 are the top-right corner, which vignette 100 must darken by
		// more than 50. The centre block at rows 55-64, columns 75-84 must change by less than 2.
		assertTrue(mean(r.submat(0, 10, 150, 160)) < mean(plain.submat(0, 10, 150, 160)) - 50);
		assertTrue(diff(r.submat(55, 65, 75, 85), plain.submat(55, 65, 75, 85)) < 2);

		c.reset();
		c.setEnabled(true);
		c.setLevels(0.2, 0.5, 0.8);
		// Levels 0.2, 0.5, 0.8 must raise the grey standard deviation by more than 1.4 times.
		assertTrue(std(gray(export(flat))) > std(gray(plain)) * 1.4);
	}

	@Test
	void effectWithOpacity() {
		JobPartEffect e = parts.getEffect();
		e.setEnabled(true);
		e.setEffectName("Sepia");
		Mat r = export(job);
		// The Sepia difference at full opacity is the measure for the opacity step below.
		double full = diff(r, base);
		assertTrue(full > 10);
		// the preview and the effects grid's thumbnail show what the export writes
		assertTrue(diff(job.getThumbnailFiltered().getMat(), r) < 2);
		assertTrue(diff(job.getThumbnailEffect("Sepia"), r) < 2);
		e.setOpacity(0.5);
		// Opacity 0.5 must give half the full-opacity difference, within 3.
		assertEquals(full / 2, diff(export(job), base), 3);
	}

	@Test
	void denoiseAndSharpen() throws Exception {
		Job soft = photoJob(TestMedia.make("soft-noisy.png", Arrays.asList("-f", "lavfi", "-i",
				"testsrc=size=160x120:rate=1", "-vf", "boxblur=2,noise=alls=20:allf=t", "-frames:v", "1")));
		// The sharpness of the unfiltered soft, noisy export is the reference for both checks.
		double before = sharpness(export(soft));
		soft.getJobParts().getNoise().setEnabled(true);
		// Denoising must cut the sharpness measure by more than 30 percent.
		assertTrue(sharpness(export(soft)) < before * 0.7);
		// Noise is turned off again so the sharpen export measures sharpening alone.
		soft.getJobParts().getNoise().setEnabled(false);
		soft.getJobParts().getSharpen().setEnabled(true);
		soft.getJobParts().getSharpen().setStrength(1.0);
		// Sharpen at strength 1.0 must raise the sharpness measure by more than 30 percent.
		assertTrue(sharpness(export(soft)) > before * 1.3);
	}

	@Test
	void fisheyeRotateCropFlip() {
		JobPartFisheye f = parts.getFisheye();
		f.setEnabled(true);
		f.setCamera(CameraLibrary.getInstance().getCameraByDisplayName("Generic Fisheye 170°"));
		Mat r = export(job);
		// The fisheye correction keeps the frame size but must change the picture.
		assertEquals(base.size(), r.size());
		assertTrue(diff(r, base) > 5);
		f.reset();

		JobPartRotate ro = parts.getRotateCrop();
		ro.setEnabled(true);
		ro.setAngle(90);
		// Size is width, height, so a 90° turn makes the 160x120 frame 120 wide and 160 high.
		assertEquals(new Size(120, 160), export(job).size());
		ro.setAngle(0);
		ro.setCropRect(new Rectangle4d(0.1, 0.1, 0.5, 0.5));
		// The crop's width and height fractions are 0.5, so 0.5*160 = 80 and 0.5*120 = 60.
		assertEquals(new Size(80, 60), export(job).size());
		// A crop of the full frame gives back the original size before the flip is checked.
		ro.setCropRect(new Rectangle4d(0, 0, 1, 1));
		ro.setFlipH(true);
		r = export(job);
		// After a horizontal flip, base column 159 appears at column 0. The next check makes sure
		// column 0 really changed, so the equality does not pass by chance.
		assertArrayEquals(base.get(10, 159), r.get(10, 0));
		assertFalse(Arrays.equals(base.get(10, 0), r.get(10, 0)));
	}

	@Test
	void tiltShiftBlursOutsideTheBand() {
		parts.getTiltShift().setEnabled(true);
		parts.getTiltShift().setStrength(60);
		parts.getTiltShift().setAlpha(0);
		Mat r = export(job);
		// The top 15 rows, outside the band, must drop below 60 percent of the base sharpness. The
		// middle rows 55-64 must stay within a mean difference of 1.
		assertTrue(sharpness(r.submat(0, 15, 0, 160)) < sharpness(base.submat(0, 15, 0, 160)) * 0.6);
		assertTrue(diff(r.submat(55, 65, 0, 160), base.submat(55, 65, 0, 160)) < 1);
	}

	@Test
	void watermarkTextAndRoundedCorners() {
		String wm = TestMedia.make("wm.png", Arrays.asList("-f", "lavfi", "-i", "color=red:s=40x40", "-vf",
				"format=rgba,pad=60:60:10:10:color=0x00000000", "-frames:v", "1"));
		StoredImage img = StoredImageLibrary.getInstance().addNew(new File(wm), StoredImage.TYPE_WATERMARK);
		JobPartWatermark w = parts.getWatermark();
		w.setEnabled(true);
		w.setWatermarkId(img.getId());
		w.setSize(0.25);
		w.sethAlign(2);
		w.setvAlign(4);
		Mat r = export(job);
		// The bottom-right quarter, rows 60-119 and columns 80-159, must gain more than 200 red
		// pixels. The top-left quarter must stay unchanged.
		assertTrue(count(r.submat(60, 120, 80, 160), 0, 0, 255) > count(base.submat(60, 120, 80, 160), 0, 0, 255) + 200);
		assertEquals(0, diff(r.submat(0, 60, 0, 80), base.submat(0, 60, 0, 80)), 0.01);
		// The watermark is reset so the text export that follows shows only the text.
		w.reset();

		FormattedText ft = new FormattedText(job);
		ft.setText("HELLO");
		ft.setColorText(Color.RED);
		ft.setStroke(false);
		ft.setvAlign(4);
		ft.sethAlign(1);
		parts.getText().getTextList().add(new TextOverlay(job, ft, 0, 10));
		parts.getText().setEnabled(true);
		r = export(job);
		// The bottom rows 80-119 must gain more than 30 red pixels from the text, while the top 40
		// rows stay unchanged.
		assertTrue(count(r.submat(80, 120, 0, 160), 0, 0, 255) > count(base.submat(80, 120, 0, 160), 0, 0, 255) + 30);
		assertEquals(0, diff(r.submat(0, 40, 0, 160), base.submat(0, 40, 0, 160)), 0.01);
		parts.getText().setEnabled(false);

		parts.getRoundedCorners().setEnabled(true);
		parts.getRoundedCorners().setRadius(0.3);
		parts.getRoundedCorners().setColor(Color.GREEN);
		r = export(job);
		// java.awt.Color.GREEN is 0,255,0, so both corner pixels must be pure green in BGR. The
		// centre block must stay unchanged.
		assertArrayEquals(new double[] { 0, 255, 0 }, r.get(1, 1));
		assertArrayEquals(new double[] { 0, 255, 0 }, r.get(118, 158));
		assertEquals(0, diff(r.submat(50, 70, 70, 90), base.submat(50, 70, 70, 90)), 0.01);
	}

	/** One rounded-corners filter shared by threads on frames of two sizes: each frame is blended with its own size's mask. */
	@Test
	void roundedCornersSharedByThreadsOnTwoSizes() {
		parts.getRoundedCorners().setEnabled(true);
		parts.getRoundedCorners().setRadius(0.3);
		FilterRoundedCorners f = new FilterRoundedCorners(parts.getRoundedCorners());
		// 4000 white frames go through the filter in parallel; even indexes are 120 rows by 160
		// columns and odd ones are 160 by 120.
		long wrong = IntStream.range(0, 4000).parallel().filter(i -> {
			Mat m = new Mat(i % 2 == 0 ? 120 : 160, i % 2 == 0 ? 160 : 120, CvType.CV_8UC3, Scalar.all(255));
			Image2Process im = new Image2Process(0, 0, m, job);
			f.process(im);
			// A frame counts as wrong if the pixel at row 1, 40 columns from the right edge, is no
			// longer white, or if the first channel of the bottom-left corner pixel is not 0.
			return im.getMat().get(1, m.cols() - 40)[0] != 255 || im.getMat().get(m.rows() - 2, 1)[0] != 0;
		}).count();
		assertEquals(0, wrong);
	}
}
