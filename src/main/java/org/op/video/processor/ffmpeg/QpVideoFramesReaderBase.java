package org.op.video.processor.ffmpeg;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.PipelineProcessor;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Reads frames of a job's video through ffmpeg (raw BGR frames on a pipe) and hands each one on,
 * through the job's queue filters (multi-frame filters) when it has any. Also the frame and time
 * arithmetic.
 */
public abstract class QpVideoFramesReaderBase {
	protected volatile boolean cancelled = false;
	private volatile FfMpegExecutor decoder = null;
	private volatile PipelineProcessor pipeline = null;
	/** order key of the frames handed on, counted over every read of this reader */
	private long queueIndex = 0;

	/**
	 * Presentation time of a frame in ms: frameIndex / fps.
	 */
	public static long getMsTimeStamp(int frameIndex, Job job) {
		// e.g. frame 3 at 30 fps gives 100 ms; floor keeps the time from landing after the frame's
		// start.
		return (long) Math.floor(frameIndex * 1000.0 / job.getFps());
	}

	/**
	 * The frame shown at the given time.
	 */
	public static int getFrameIndex(long ms, Job job) {
		// The 0.001 frame tolerance absorbs floating error just below a whole frame, e.g.
		// 2.9999999 counts as frame 3.
		return (int) Math.floor(ms * job.getFps() / 1000.0 + 0.001);
	}

	/**
	 * The frame size (even) for decoding a job's video at the given width; 0 or more than the
	 * original width keeps the original size.
	 */
	public static Size getDecodeSize(Job job, int width) {
		Size orig = job.getOriginalSize();
		// Never scales up.
		if (width <= 0 || width >= orig.width)
			return new Size(even(orig.width), even(orig.height));
		// Keeps the aspect ratio: 1920x1080 at width 160 gives 160x90.
		return new Size(even(width), even(width * orig.height / orig.width));
	}

	private static int even(double v) {
		// Rounds, then drops to the even number below, e.g. 90.6 gives 90; at least 2 so a tiny
		// frame never gets a zero dimension.
		return Math.max(2, ((int) Math.round(v)) / 2 * 2);
	}

	static String toSeconds(double s) {
		// Negative times clamp to 0; Locale.ROOT keeps the dot separator.
		return String.format(Locale.ROOT, "%.4f", Math.max(0, s));
	}

	public void cancel() {
		// The flag is set before destroying, so decode treats the resulting read error as a cancel
		// and returns null.
		cancelled = true;
		FfMpegExecutor d = decoder;
		if (d != null)
			d.destroy();
		PipelineProcessor p = pipeline;
		if (p != null)
			p.cancel();
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Called with each frame, in order, after the queue filters.
	 * 
	 * @return false to stop reading
	 */
	protected abstract boolean handleFrame(Image2Process frame);

	/**
	 * Called when a pipeline for the queue filters is started (null when it ended), so an owner can
	 * cancel it.
	 */
	protected void setPipeline(PipelineProcessor pipeline) {
		this.pipeline = pipeline;
	}

	/**
	 * Decodes frames start..end-1 of the job's video at the given size and hands them on. The job's
	 * queue filters run first when it has any.
	 * 
	 * @param section
	 *            the cut section the frames belong to, or null
	 * @return null, or the error
	 */
	public Exception readFrames(Job job, CutSection section, int start, int end, Size size) {
		List<QueueProcessor> queueFilters = job.getQueueFilters();
		if (queueFilters == null || queueFilters.isEmpty())
			return decode(job, section, start, end, size, null);

		final PipelineProcessor pp = new PipelineProcessor();
		for (QueueProcessor qp : queueFilters)
			pp.add(qp);
		setPipeline(pp);
		pp.start();
		// One-element array so the anonymous thread can hand its error back.
		final Exception[] consumerError = { null };
		Thread consumer = new Thread(new Runnable() {
			@Override
			public void run() {
				OrderedQueue out = pp.getOutQueue();
				QueueElement e;
				try {
					while ((e = out.take()) != null) {
						if (cancelled || !handleFrame((Image2Process) e)) {
							pp.cancel(); // the decoder stops too
							break;
						}
					}
				} catch (Exception ex) {
					consumerError[0] = ex;
					pp.cancel();
				}
			}
		}, "frames-consumer");
		// Daemon so a stuck consumer cannot keep the JVM alive.
		consumer.setDaemon(true);
		consumer.start();
		Exception err = decode(job, section, start, end, size, pp.getInQueue());
		// Closing the input lets the pipeline finish, so the consumer's take() eventually returns
		// null and join returns.
		pp.getInQueue().close();
		try {
			consumer.join();
		} catch (InterruptedException e) {
			cancel();
		}
		setPipeline(null);
		// The decoder's error wins over the pipeline's, which wins over the consumer's.
		if (err == null && pp.getError() != null)
			err = new Exception(pp.getError());
		return err != null ? err : consumerError[0];
	}

	private Exception decode(Job job, CutSection section, int start, int end, Size size, OrderedQueue queue) {
		int w = (int) size.width, h = (int) size.height;
		FfMpegExecutor ff = new FfMpegExecutor();
		ff.addArgument("-v");
		ff.addArgument("error");
		// Deinterlacing runs before the timestamp reset.
		String vf = job.isInterlaced() ? "yadif" : "";
		if (start > 0) {
			// half a frame early, so the frame at the start index is the first one kept; its time
			// is then set to 0, else -r would repeat it to fill the half frame before it
			ff.addArgument("-ss");
			ff.addArgument(toSeconds((start - 0.5) / job.getFps()));
			vf += (vf.isEmpty() ? "" : ",") + "setpts=PTS-STARTPTS";
		}
		ff.addArgument("-i");
		ff.addArgument(job.getInputFile().getReadFileName());
		ff.addArgument("-an");
		if (!vf.isEmpty()) {
			ff.addArgument("-vf");
			ff.addArgument(vf);
		}
		ff.addArgument("-frames:v");
		// At least one frame is requested even when end is not after start.
		ff.addArgument(String.valueOf(Math.max(1, end - start)));
		ff.addArgument("-r");
		// A constant output rate at the job's fps makes the nth frame read be frame start+n.
		ff.addArgument(String.format(Locale.ROOT, "%.6f", job.getFps()));
		ff.addArgument("-s");
		ff.addArgument(w + "x" + h);
		ff.addArgument("-f");
		ff.addArgument("rawvideo");
		ff.addArgument("-pix_fmt");
		ff.addArgument("bgr24");
		ff.addArgument("-");
		decoder = ff;
		Process p = null;
		try {
			if (cancelled)
				return null;
			p = ff.start();
			// ffmpeg reads nothing from stdin.
			p.getOutputStream().close();
			DataInputStream in = new DataInputStream(p.getInputStream());
			// One bgr24 frame is w*h*3 bytes, e.g. 160x90 gives 43200; -s above must produce
			// exactly this size.
			byte[] buf = new byte[w * h * 3];
			int index = start;
			while (index < end && !cancelled) {
				try {
					in.readFully(buf);
				} catch (EOFException eof) {
					break; // fewer frames than expected
				}
				Mat m = new Mat(h, w, CvType.CV_8UC3);
				m.put(0, 0, buf);
				Image2Process i2p = new Image2Process(index, 0, m, job);
				i2p.setQueueIndex(queueIndex++);
				i2p.setCutSection(section);
				if (queue != null) {
					if (!queue.put(i2p))
						break;
				} else if (!handleFrame(i2p))
					break;
				index++;
			}
			// Destroyed after reading so an early stop does not leave ffmpeg blocked writing to
			// the pipe.
			ff.destroy();
			p.waitFor();
			// Only reading no frame at all is an error; a short read is accepted.
			if (index == start && !cancelled)
				return new IOException("no frame decoded from " + job.getInputFile().getReadFileName() + " at frame " + start + ": " + ff.getErrorOutput());
			return null;
		} catch (Exception e) {
			// Errors caused by a cancel, such as a closed pipe, are not reported.
			return cancelled ? null : e;
		} finally {
			if (p != null)
				p.destroy();
			decoder = null;
		}
	}
}
