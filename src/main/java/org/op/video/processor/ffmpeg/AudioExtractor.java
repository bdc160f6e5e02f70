/*
 * Extracts a video's audio by running ffmpeg into a temporary 16 bit PCM WAV file, either blocking
 * on the job's input file or on a background thread for a given file, whose end is reported to
 * obsExtractFinished. The running executor sits in a volatile field so that abort(), called from
 * another thread, can destroy it; the success flag and the WAV path are kept in fields that are
 * read after the extraction ends.
 */
package org.op.video.processor.ffmpeg;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * Extracts a video's audio with ffmpeg into a temporary 16 bit PCM WAV file (which javax.sound
 * plays).
 */
public class AudioExtractor {
	/** invoked with the WAV file, or null on failure, when an asynchronous extraction ended */
	public final List<Delegs.StringObserver> obsExtractFinished = new CopyOnWriteArrayList<>();

	private final Job job;
	private volatile FfMpegExecutor ffmpeg = null;
	private volatile boolean aborted = false;
	private boolean success = false;
	private String wavFilename = null;

	public AudioExtractor() {
		this(null);
	}

	public AudioExtractor(Job job) {
		this.job = job;
	}

	public void abort() {
		aborted = true;
		FfMpegExecutor ff = ffmpeg;
		if (ff != null)
			ff.destroy();
	}

	/**
	 * Extracts the job's audio, blocking.
	 */
	public void extract() throws IOException, InterruptedException {
		extract(job.getInputFile().getReadFileName());
	}

	private void extract(String inputFile) throws IOException, InterruptedException {
		success = false;
		File wav = FileTools.createTempFile(JavaApplication.getApp().getAppDesc().folderName, "wav");
		wavFilename = wav.getAbsolutePath();
		FfMpegExecutor ff = new FfMpegExecutor();
		ff.addArgument("-y");
		ff.addArgument("-v");
		ff.addArgument("error");
		ff.addArgument("-i");
		ff.addArgument(inputFile);
		ff.addArgument("-vn");
		ff.addArgument("-acodec");
		ff.addArgument("pcm_s16le");
		ff.addArgument("-ar");
		ff.addArgument("44100");
		ff.addArgument("-ac");
		ff.addArgument("2");
		ff.addArgument("-f");
		ff.addArgument("wav");
		ff.addArgument(wavFilename);
		// Published before the aborted check: an abort() that comes before this line is seen by
		// the check, and one that comes after finds the executor to destroy.
		ffmpeg = ff;
		if (aborted)
			return;
		int code = ff.execute();
		ffmpeg = null;
		// A WAV of 44 bytes or less, the size of a canonical header, holds no samples and counts
		// as a failure, as does an abort that destroyed the process.
		success = !aborted && code == 0 && wav.length() > 44;
		if (!success) {
			JavaApplication.log("Audio extraction failed: " + ff.getErrorOutput());
			wav.delete();
		}
	}

	public String getWavFilename() {
		return wavFilename;
	}

	/**
	 * Extracts the audio of the file on a background thread, then invokes obsExtractFinished.
	 */
	public void startExtractAudioWav(final String inputFile) {
		ThreadTools.runInThread(new Runnable() {
			@Override
			public void run() {
				try {
					extract(inputFile);
				} catch (Exception e) {
					JavaApplication.log(e);
					success = false;
				}
				// Observers get null on any failure, including an exception thrown by extract.
				String result = success ? wavFilename : null;
				for (Delegs.StringObserver o : obsExtractFinished)
					o.invoke(result);
			}
		});
	}

	public boolean success() {
		return success;
	}

	public boolean wasAborted() {
		return aborted;
	}
}
