package org.op.video.processor.ffmpeg.meta;

import org.op.video.meta.MetaInfo;

/**
 * What ffprobe tells about a media file.
 */
public class VideoInfo extends MetaInfo {
	/**
	 * The duration is rounded up to whole ms. It is 0 when ffprobe gave no duration at all.
	 */
	private final long durationMs;
	private final VideoStreamInfo video;
	private final AudioStreamInfo audio;

	/**
	 * Video and audio may each be null, so a file with neither still gets an info.
	 */
	public VideoInfo(String fileName, long durationMs, VideoStreamInfo video, AudioStreamInfo audio) {
		super(fileName);
		this.durationMs = durationMs;
		this.video = video;
		this.audio = audio;
	}

	/**
	 * the duration in ms: the video stream's when known, else the file's
	 */
	public long getDuration() {
		return durationMs;
	}

	/**
	 * null if the file has no video stream
	 */
	public VideoStreamInfo getVideo() {
		return video;
	}

	/**
	 * null if the file has no audio stream
	 */
	public AudioStreamInfo getAudio() {
		return audio;
	}
}
