/*
 * Decodes small thumbnails spread along a job's video with one ffmpeg process on a background
 * thread, and stores each one in the job's VideoThumbnails under its time in ms. A single shared
 * instance holds the job being worked on in current. beginExtractThumbnails first cancels any
 * running extraction, and the reading loop ends once current no longer names its job.
 */
package org.op.video.processor.ffmpeg;

import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Locale;

import org.op.tools.app.JavaApplication;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Extracts small thumbnails along a video in the background with ffmpeg (up to 100, at least one
 * second apart) into the job's VideoThumbnails, for the timeline.
 */
public class VideoThumbnailExtractor {
	private static final VideoThumbnailExtractor instance = new VideoThumbnailExtractor();
	public static final int TN_WIDTH = 160;
	public static final int MAX_TNS = 100;

	private volatile FfMpegExecutor ffmpeg = null;
	private volatile Job current = null;

	public static VideoThumbnailExtractor getExtractor() {
		return instance;
	}

	private VideoThumbnailExtractor() {
	}

	/**
	 * Starts the extraction for the job (a running one is cancelled first).
	 */
	public synchronized void beginExtractThumbnails(final Job job) {
		cancel();
		if (job == null || job.getInputFile().isImage() || job.getVideoInfo() == null)
			return;
		current = job;
		ThreadTools.runInThread(new Runnable() {
			@Override
			public void run() {
				extract(job);
			}
		});
	}

	public synchronized void cancel() {
		current = null;
		FfMpegExecutor ff = ffmpeg;
		if (ff != null)
			ff.destroy();
	}

	private void extract(Job job) {
		long durationMs = job.getVideoInfo().getDuration();
		// Seconds between thumbnails, stretched so that about MAX_TNS fit: a 250 s video gives 2.5
		// s, while a 30 s video stays at 1 s, which gives about 30 thumbnails.
		double intervalS = Math.max(1.0, durationMs / 1000.0 / MAX_TNS);
		// Even size at TN_WIDTH that keeps the aspect ratio, so 1920x1080 becomes 160x90, and each
		// raw BGR frame read below is w*h*3 = 43200 bytes.
		Size size = QpVideoFramesReaderBase.getDecodeSize(job, TN_WIDTH);
		int w = (int) size.width, h = (int) size.height;
		FfMpegExecutor ff = new FfMpegExecutor();
		ff.addArgument("-v");
		ff.addArgument("error");
		ff.addArgument("-i");
		ff.addArgument(job.getInputFile().getReadFileName());
		ff.addArgument("-an");
		ff.addArgument("-vf");
		ff.addArgument(String.format(Locale.ROOT, "fps=1/%.4f:round=down,scale=%d:%d", intervalS, w, h));
		ff.addArgument("-f");
		ff.addArgument("rawvideo");
		ff.addArgument("-pix_fmt");
		ff.addArgument("bgr24");
		ff.addArgument("-");
		ffmpeg = ff;
		Process p = null;
		try {
			p = ff.start();
			p.getOutputStream().close();
			DataInputStream in = new DataInputStream(p.getInputStream());
			byte[] buf = new byte[w * h * 3];
			for (int i = 0; current == job; i++) {
				try {
					in.readFully(buf);
				} catch (EOFException e) {
					break;
				}
				Mat tn = new Mat(h, w, CvType.CV_8UC3);
				tn.put(0, 0, buf);
				// Thumbnail i is keyed at i times the interval, so i = 3 at 2.5 s goes under 7500
				// ms.
				job.getVideoThumbnails().putTn((long) (i * intervalS * 1000), tn);
			}
		} catch (Exception e) {
			// Logged only while the job is still current, since cancel() destroys the process and
			// the read then fails.
			if (current == job)
				JavaApplication.log(e);
		} finally {
			if (p != null)
				p.destroy();
			ffmpeg = null;
		}
	}
}
