package org.op.video.player;

import org.op.video.job.Job;

/**
 * A player view driven by VideoPlayerC (the players' controllers implement it). The show methods
 * are called on the FX thread.
 */
public interface IVideoPlayerUi
{
	/**
	 * @return the job the view plays
	 */
	Job getJob();

	/**
	 * @return the width the frames are decoded at (e.g. the view's width); 0 for the video's own
	 */
	int getVidWidth();

	/**
	 * @return the end-of-video policy of this view; null stops at the last frame
	 */
	EndOfVideoHandling getEndOfVideoHandling();

	/**
	 * @return true when the filtered frames are wanted
	 */
	boolean isPreviewFilters();

	/**
	 * Show the images of a frame.
	 */
	void showFrame(PlayerShowingImageSet images, int frameIndex);

	/**
	 * Show whether the frame asked for is still being loaded.
	 */
	void showLoading(boolean loading);

	/**
	 * Show the play or pause state.
	 */
	void showPlaying(boolean playing);
}
