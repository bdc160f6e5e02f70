package org.op.video.processor.ffmpeg.meta;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.Mat;

/**
 * Decodes single frames of a job's video with ffmpeg.
 */
public class VideoFrameReader {
	private final Job job;

	public VideoFrameReader(Job job) {
		this.job = job;
	}

	/**
	 * @param time
	 *            the position, as ffmpeg takes it (e.g. "00:00:02.000" or seconds)
	 * @return the frame shown at that time, null if there is none
	 */
	public Mat getFrame(String time) {
		try {
			FfMpegExecutor ffmpeg = new FfMpegExecutor();
			ffmpeg.addArgument("-v");
			ffmpeg.addArgument("error");
			// With -ss before -i, the input is seeked before decoding.
			ffmpeg.addArgument("-ss");
			ffmpeg.addArgument(time);
			ffmpeg.addArgument("-i");
			ffmpeg.addArgument(job.getInputFile().getReadFileName());
			ffmpeg.addArgument("-frames:v");
			ffmpeg.addArgument("1");
			ffmpeg.addArgument("-f");
			// The single frame is written as one PNG to standard output ("-").
			ffmpeg.addArgument("image2pipe");
			ffmpeg.addArgument("-c:v");
			ffmpeg.addArgument("png");
			ffmpeg.addArgument("-");
			Process p = ffmpeg.start();
			p.getOutputStream().close();
			// All output is read before waiting, so a full pipe cannot stall ffmpeg. The exit code
			// is not checked. Empty output means no frame.
			byte[] png = p.getInputStream().readAllBytes();
			p.waitFor();
			if (png.length == 0) {
				return null;
			}
			Mat frame = CvTools.fromBytes(png);
			return CvTools.isEmpty(frame) ? null : frame;
		} catch (Exception e) {
			JavaApplication.log(e);
			return null;
		}
	}
}
