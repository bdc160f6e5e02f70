package org.op.video.converting;

import java.io.File;

import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * Writes a video's audio track into an audio file with ffmpeg; the subclasses choose the format.
 */
public abstract class VideoAudioExtractor {
	protected final Job job;
	private volatile FfMpegExecutor ffmpeg = null;
	private volatile boolean cancelled = false;
	private String error = null;

	protected VideoAudioExtractor(Job job) {
		this.job = job;
	}

	public void cancel() {
		cancelled = true;
		FfMpegExecutor ff = ffmpeg;
		if (ff != null)
			ff.destroy();
	}

	/**
	 * Extracts the audio, blocking.
	 * 
	 * @return true when the file was written
	 */
	public boolean extract(String outFile) {
		error = null;
		FfMpegExecutor ff = new FfMpegExecutor();
		// -y overwrites an existing output file without asking.
		ff.addArgument("-y");
		ff.addArgument("-v");
		ff.addArgument("error");
		ff.addArgument("-i");
		ff.addArgument(job.getInputFile().getReadFileName());
		ff.addArgument("-vn");
		ff.addArgument("-map");
		// Only the first audio stream is taken; ffmpeg fails when the input has none.
		ff.addArgument("0:a:0");
		putCodecParams(ff);
		ff.addArgument(outFile);
		// Published before the cancelled check, so a cancel before execute is seen either by the
		// check or through destroy.
		ffmpeg = ff;
		try {
			if (cancelled)
				return false;
			int code = ff.execute();
			// A zero exit isn't enough: a cancel or an empty file also counts as a failure.
			if (code == 0 && !cancelled && new File(outFile).length() > 0)
				return true;
			error = ff.getErrorOutput();
		} catch (Exception e) {
			error = e.getMessage();
		} finally {
			ffmpeg = null;
		}
		JavaApplication.log("Audio export failed: " + error);
		// Any partial or empty output is deleted on every failure.
		new File(outFile).delete();
		return false;
	}

	/**
	 * The input name with the audio file's extension.
	 */
	public String getDefaultFileName() {
		String name = new File(job.getInputFile().getFileName()).getName();
		// With dot > 0, a name like ".mov" stays whole and gives ".mov.mp3".
		int dot = name.lastIndexOf('.');
		return (dot > 0 ? name.substring(0, dot) : name) + "." + getFileExtension();
	}

	public String getError() {
		return error;
	}

	public abstract String getFileExtension();

	/**
	 * Puts the audio codec options.
	 */
	protected abstract void putCodecParams(FfMpegExecutor ff);
}
