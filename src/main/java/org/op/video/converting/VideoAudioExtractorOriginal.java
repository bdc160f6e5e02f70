package org.op.video.converting;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/**
 * Exports a video's audio unchanged (stream copy) into a file named after its codec format.
 */
public class VideoAudioExtractorOriginal extends VideoAudioExtractor {

	public VideoAudioExtractorOriginal(Job job) {
		super(job);
	}

	/**
	 * The usual file type of the codec's format ("aac", "mp3", "ogg" for vorbis, "wav" for PCM,
	 * ...); "mka" (Matroska audio, which holds any codec) for the others.
	 */
	@Override
	public String getFileExtension() {
		String f = "";
		// Any exception while reading the format (no info, no audio, no format) leaves f empty, so
		// the file falls back to mka.
		try {
			f = job.getVideoInfo().getAudio().getDecoderFormat().trim().toLowerCase();
		} catch (Exception e) {
		}
		if (f.startsWith("pcm_"))
			return "wav";
		switch (f) {
		case "aac":
		case "mp3":
		case "ac3":
		case "flac":
		case "opus":
			return f;
		case "vorbis":
			return "ogg";
		case "alac":
			return "m4a";
		default:
			return "mka";
		}
	}

	@Override
	protected void putCodecParams(FfMpegExecutor ff) {
		// Stream copy: the audio is not re-encoded, so the extension has to fit the codec's own
		// format.
		ff.addArgument("-c:a");
		ff.addArgument("copy");
	}
}
