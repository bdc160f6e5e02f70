package org.op.video.player;

/**
 * What the player does at the end of the video: by default it stops at the last frame, and a
 * click on play there starts again from the first frame. Subclasses loop sections.
 */
public class EndOfVideoHandling
{

	/**
	 * Play was clicked while the end is reached.
	 */
	public void handleEndOfVideoClickPlay(VideoPlayerC vp)
	{
		// Rewinding first keeps setPlaying from seeing the end again; skipEndOfVideo true keeps it
		// from coming back here.
		vp.setShowFrameIndex(vp.getUi(), 0, true);
		vp.setPlaying(vp.getUi(), true, true);
	}

	/**
	 * The end was reached while playing.
	 */
	public void handleEndOfVideoWhilePlaying(VideoPlayerC vp)
	{
		vp.setPlaying(vp.getUi(), false, true);
	}

	public boolean isReachedEndOfVideo(VideoPlayerC vp)
	{
		try
		{
			// The last frame is count - 1: with 100 frames, index 99 and beyond is the end. Any
			// failure, e.g. no job, also counts as the end.
			return vp.getShowFrameIndex() >= vp.getJob().getFramesCount() - 1;
		} catch (Exception e)
		{
			return true;
		}
	}
}
