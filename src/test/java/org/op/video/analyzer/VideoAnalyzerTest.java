package org.op.video.analyzer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.op.TestMedia;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.JobProcessor;
import org.opencv.core.*;
import org.opencv.imgproc.Imgproc;

/** The analysis-driven filters, through JobProcessor's export (which runs VideoAnalyzer when the job needs it). */
class VideoAnalyzerTest {

	static Job job(String name, String filter, String input) throws Exception {
		String file = TestMedia.make(name, Arrays.asList("-f", "lavfi", "-i", input, "-vf", filter, "-t", "2",
				"-pix_fmt", "yuv420p"));
		Job j = JobFactory.getJob(file);
		j.getJobParts().disableAll();
		return j;
	}

	/** The grey frames of the job's export. */
	static List<Mat> export(Job j) throws Exception {
		File out = new File(TestMedia.DIR, "out-" + new File(j.getInputFile().getFileName()).getName());
		out.delete();
		j.getOutputSettings().setExplicitOutputFile(out.getAbsolutePath());
		assertTrue(new JobProcessor(TestMedia.DIR.getAbsolutePath()).process(j, false));
		return frames(out.getPath());
	}

	static List<Mat> frames(String file) throws Exception {
		int w = Integer.parseInt(TestMedia.probe(file, "stream=width", "v:0"));
		int h = Integer.parseInt(TestMedia.probe(file, "stream=height", "v:0"));
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", file, "-f", "rawvideo", "-pix_fmt", "gray", "-").start();
		byte[] all = p.getInputStream().readAllBytes();
		p.waitFor();
		List<Mat> l = new ArrayList<>();
		for (int i = 0; i + w * h <= all.length; i += w * h) {
			Mat m = new Mat(h, w, CvType.CV_8UC1);
			m.put(0, 0, Arrays.copyOfRange(all, i, i + w * h));
			l.add(m);
		}
		return l;
	}

	static double std(Mat m) {
		MatOfDouble mu = new MatOfDouble(), sd = new MatOfDouble();
		Core.meanStdDev(m, mu, sd);
		return sd.get(0, 0)[0];
	}

	/** Mean frame-to-frame shift (phase correlation) or brightness jump. */
	static double jitter(List<Mat> fr, boolean motion) {
		double sum = 0;
		for (int i = 1; i < fr.size(); i++) {
			if (!motion) {
				sum += Math.abs(Core.mean(fr.get(i)).val[0] - Core.mean(fr.get(i - 1)).val[0]);
				continue;
			}
			Mat a = new Mat(), b = new Mat();
			fr.get(i - 1).convertTo(a, CvType.CV_64F);
			fr.get(i).convertTo(b, CvType.CV_64F);
			Point d = Imgproc.phaseCorrelate(a, b);
			sum += Math.hypot(d.x, d.y);
		}
		return sum / (fr.size() - 1);
	}

	@Test
	void autoLevelsStretchALowContrastClip() throws Exception {
		Job j = job("lowcon.mp4", "eq=contrast=0.4", "testsrc=size=160x120:rate=25");
		j.getJobParts().getColor().setEnabled(true);
		j.getJobParts().getColor().setAutoLevelsRequested(true);
		assertTrue(j.getJobParts().needsAnalysis());
		List<Mat> out = export(j);
		MinMax mm = j.getAnalysisData().getHistogramMinMax();
		assertTrue(mm.min > 0.1 && mm.max < 0.9, mm.min + " " + mm.max);
		assertFalse(j.getJobParts().needsAnalysis());
		assertTrue(std(out.get(10)) > std(frames(j.getInputFile().getFileName()).get(10)) * 1.5);
	}

	@Test
	void stabiliseSteadiesAShakingClip() throws Exception {
		Job j = job("shake.mp4", "loop=-1:1,crop=160:120:x='20+8*sin(n*1.7)':y='15+6*cos(n*2.3)'",
				"testsrc=size=200x150:rate=25");
		j.getJobParts().getShake().setEnabled(true);
		List<Mat> out = export(j);
		assertEquals(j.getFramesCount(), j.getAnalysisData().getFrameTransList().size());
		assertTrue(jitter(out, true) < jitter(frames(j.getInputFile().getFileName()), true) * 0.3);
	}

	@Test
	void deflickerEvensOutBrightness() throws Exception {
		Job j = job("flicker.mp4", "loop=-1:1,eq=brightness='0.12*sin(n*2.5)':eval=frame", "testsrc=size=160x120:rate=25");
		j.getJobParts().getFlicker().setEnabled(true);
		List<Mat> in = frames(j.getInputFile().getFileName()), out = export(j);
		assertEquals(in.size(), out.size());
		assertTrue(jitter(out, false) < jitter(in, false) * 0.5);
	}
}
