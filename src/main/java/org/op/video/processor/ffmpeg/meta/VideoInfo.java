package org.op.video.processor.ffmpeg.meta;

import org.op.video.meta.MetaInfo;

/**
 * What ffprobe tells about a media file.
 */
public class VideoInfo extends MetaInfo {
	private final long durationMs;
	private final String formatName;
	private final VideoStreamInfo video;
	private final AudioStreamInfo audio;

	public VideoInfo(String fileName, String formatName, long durationMs, VideoStreamInfo video, AudioStreamInfo audio) {
		super(fileName);
		this.formatName = formatName;
		this.durationMs = durationMs;
		this.video = video;
		this.audio = audio;
		if (video != null) {
			setSize(video.getWidth(), video.getHeight());
		}
	}

	/**
	 * the duration in ms: the video stream's when known, else the file's
	 */
	public long getDuration() {
		return durationMs;
	}

	public String getFormatName() {
		return formatName;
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
