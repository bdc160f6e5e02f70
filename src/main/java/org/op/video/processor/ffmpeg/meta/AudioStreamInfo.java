package org.op.video.processor.ffmpeg.meta;

import org.op.video.job.JobFactory;

/**
 * The first audio stream of a file, as ffprobe describes it.
 */
public class AudioStreamInfo {
	private final String codec;
	private final int channels;
	private final int samplingRate;

	public AudioStreamInfo(String codec, int channels, int samplingRate) {
		this.codec = codec;
		this.channels = channels;
		this.samplingRate = samplingRate;
	}

	public int getChannels() {
		return channels;
	}

	public int getSamplingRate() {
		return samplingRate;
	}

	/**
	 * the decoder's name, e.g. "aac" or "pcm_u8"
	 */
	public String getDecoder() {
		return codec;
	}

	/**
	 * the short name of the audio format, e.g. "aac", "mp3", "vorbis"
	 */
	public String getDecoderFormat() {
		// This returns the same value as getDecoder: ffprobe's codec_name.
		return codec;
	}

	/**
	 * false for the formats the app lists as not decodable (property "ndec")
	 */
	public boolean isDecodable() {
		// A stream without a codec_name line counts as not decodable.
		return codec != null && JobFactory.isDecodable(codec);
	}
}
