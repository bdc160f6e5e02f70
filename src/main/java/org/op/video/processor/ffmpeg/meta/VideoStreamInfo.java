package org.op.video.processor.ffmpeg.meta;

/**
 * The video stream of a file, as ffprobe describes it. Width and height are those of the decoded
 * frames, so they are swapped for videos stored turned by a quarter.
 */
public class VideoStreamInfo {
	private final int width;
	private final int height;
	/**
	 * Frames per second, e.g. 29.97 for "30000/1001". It is 0 when ffprobe gave no rate.
	 */
	private final double frameRate;
	/**
	 * The duration is rounded up to whole ms, so the last frame still counts.
	 */
	private final long durationMs;
	/**
	 * Set from the field orders tt, bb, tb and bt.
	 */
	private final boolean interlaced;

	public VideoStreamInfo(int width, int height, double frameRate, long durationMs, boolean interlaced) {
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
		this.durationMs = durationMs;
		this.interlaced = interlaced;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public double getFrameRate() {
		return frameRate;
	}

	/**
	 * the stream's own duration, -1 if the file does not tell
	 */
	public long getDurationMs() {
		return durationMs;
	}

	public boolean isInterlaced() {
		return interlaced;
	}
}
