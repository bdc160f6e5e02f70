package org.op.video.html5;

/**
 * The options of the HTML5 page's video element.
 */
public class Html5Options {
	/** size of the video element; -1 leaves it to the video */
	private final int width, height;
	private final boolean controls, autoplay, preload, loop, muted;
	/** "Frame #N" for a poster image of frame N, or null */
	private final String poster;
	private final boolean playsInline;

	public Html5Options(int width, int height, boolean controls, boolean autoplay, boolean preload, boolean loop, boolean muted, String poster,
			boolean playsInline) {
		this.width = width;
		this.height = height;
		this.controls = controls;
		this.autoplay = autoplay;
		this.preload = preload;
		this.loop = loop;
		this.muted = muted;
		this.poster = poster;
		this.playsInline = playsInline;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * The frame index of the poster, or -1 when there is none.
	 */
	public int getPosterFrameIndex() {
		if (poster == null)
			return -1;
		try {
			// "Frame #120" gives 120. A negative number gives 0. Text that does not parse,
			// including text with no '#', gives frame 0 rather than -1.
			return Math.max(0, Integer.parseInt(poster.substring(poster.indexOf('#') + 1).trim()));
		} catch (Exception e) {
			return 0;
		}
	}

	public int getWidth() {
		return width;
	}

	public boolean isAutoplay() {
		return autoplay;
	}

	public boolean isControls() {
		return controls;
	}

	public boolean isLoop() {
		return loop;
	}

	public boolean isMuted() {
		return muted;
	}

	public boolean isPlaysInline() {
		return playsInline;
	}

	public boolean isPreload() {
		return preload;
	}
}
