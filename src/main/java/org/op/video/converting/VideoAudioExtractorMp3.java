package org.op.video.converting;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * Exports a video's audio as MP3 (LAME, variable bitrate of high quality).
 */
public class VideoAudioExtractorMp3 extends VideoAudioExtractor {

	public VideoAudioExtractorMp3(Job job) {
		super(job);
	}

	@Override
	public String getFileExtension() {
		return "mp3";
	}

	@Override
	protected void putCodecParams(FfMpegExecutor ff) {
		ff.addArgument("-c:a");
		ff.addArgument("libmp3lame");
		ff.addArgument("-q:a");
		// LAME VBR quality 2, on the scale from 0 (best) to 9.
		ff.addArgument("2");
	}
}
