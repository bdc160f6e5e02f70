/*
 * Generates a low-contrast clip with ffmpeg, turns on auto levels in the job's colour part and
 * exports it through JobProcessor. The export runs the analysis the job asks for. The test then
 * checks the stored histogram range, that the job no longer needs analysis, and that contrast
 * grew, comparing grey frames decoded from the output and the input.
 */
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

/** Auto levels, through JobProcessor's export (which runs VideoAnalyzer when the job needs it). */
class VideoAnalyzerTest {

	/**
	 * Creates a 2 s yuv420p clip from the given lavfi source with the filter applied. It then
	 * opens a job on it with every part disabled, so a test enables only what it checks.
	 */
	static Job job(String name, String filter, String input) throws Exception {
		String file = TestMedia.make(name, Arrays.asList("-f", "lavfi", "-i", input, "-vf", filter, "-t", "2",
				"-pix_fmt", "yuv420p"));
		Job j = JobFactory.getJob(file);
		j.getJobParts().disableAll();
		return j;
	}

	/** The grey frames of the job's export. */
	static List<Mat> export(Job j) throws Exception {
		// The output is named out-<input name> in the test media folder and deleted first, so the
		// frames read back come from this export.
		File out = new File(TestMedia.DIR, "out-" + new File(j.getInputFile().getFileName()).getName());
		out.delete();
		j.getOutputSettings().setExplicitOutputFile(out.getAbsolutePath());
		assertTrue(new JobProcessor(TestMedia.DIR.getAbsolutePath()).process(j, false));
		return frames(out.getPath());
	}

	/**
	 * Reads width and height with ffprobe, then has ffmpeg decode to 8-bit grey raw bytes, w*h
	 * bytes per frame (160x120 gives 19200). The loop stops when fewer than w*h bytes remain, so a
	 * partial trailing block is dropped.
	 */
	static List<Mat> frames(String file) throws Exception {
		int w = Integer.parseInt(TestMedia.probe(file, "stream=width", "v:0"));
		int h = Integer.parseInt(TestMedia.probe(file, "stream=height", "v:0"));
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", file, "-f", "rawvideo", "-pix_fmt", "gray", "-").start();
		byte[] all = p.getInputStream().readAllBytes();
		// All output is read before waitFor, so a full pipe cannot block ffmpeg while the test
		// waits for it to exit.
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

	@Test
	void autoLevelsStretchALowContrastClip() throws Exception {
		Job j = job("lowcon.mp4", "eq=contrast=0.4", "testsrc=size=160x120:rate=25");
		j.getJobParts().getColor().setEnabled(true);
		j.getJobParts().getColor().setAutoLevelsRequested(true);
		assertTrue(j.getJobParts().needsAnalysis());
		List<Mat> out = export(j);
		MinMax mm = j.getAnalysisData().getHistogramMinMax();
		// Contrast 0.4 pulls the levels toward the middle, so the measured min and max must lie
		// inside 0.1 and 0.9.
		assertTrue(mm.min > 0.1 && mm.max < 0.9, mm.min + " " + mm.max);
		assertFalse(j.getJobParts().needsAnalysis());
		// Frame 10 of the export must have more than 1.5 times the grey standard deviation of
		// frame 10 of the input.
		assertTrue(std(out.get(10)) > std(frames(j.getInputFile().getFileName()).get(10)) * 1.5);
	}
}
