/*
 * Loops playback inside the job's first cut section: the end check compares the shown frame with
 * that section's end frame or the job's last frame, and both end events jump back to the section's
 * start.
 */
package org.op.video.player;

import org.op.video.job.CutSection;

public class EndOfVideoHandlingLoopFirstSection extends EndOfVideoHandling
{

	protected CutSection getJobFirstCutSection(VideoPlayerC vp)
	{
		try
		{
			return vp.getJob().getCutSections().get(0);
		} catch (Exception e)
		{
		}

		return null;
	}

	protected void goToFirstFrameInSection(VideoPlayerC vp)
	{
		try
		{
			// With no cut section this throws a NullPointerException, which the catch below
			// swallows, so nothing changes.
			int startFrame = getJobFirstCutSection(vp).getStartFrame();

			boolean found = vp.getVfb().getFramesCache().hasFrameInCache(startFrame);

			if (!found)
			{
				vp.stop();
			}

			// If the player already shows the start frame, playing is switched off instead of
			// restarted.
			if (startFrame != vp.getShowFrameIndex())
			{
				vp.setShowFrameIndex(vp.getUi(), startFrame, false);
				vp.setPlaying(vp.getUi(), true, true);
			} else
				vp.setPlaying(vp.getUi(), false, true);

		} catch (Exception e1)
		{

		}
	}

	@Override
	public void handleEndOfVideoClickPlay(VideoPlayerC vp)
	{
		System.out.println("xxx");
		goToFirstFrameInSection(vp);
	}

	@Override
	public void handleEndOfVideoWhilePlaying(VideoPlayerC vp)
	{
		goToFirstFrameInSection(vp);
	}

	@Override
	public boolean isReachedEndOfVideo(VideoPlayerC vp)
	{
		try
		{
			int startPlayIdx = vp.getUserRequestedStartPlayFrameIndex();

			CutSection cs;
			if ((cs = getJobFirstCutSection(vp)) == null)
				return false;

			// Example: playback started at frame 10 and the section ends at 50, so showing frame
			// 50 counts as the end; playback started at 60 only ends at the job's last frame.
			if (((startPlayIdx <= cs.getEndFrame() && vp.getShowFrameIndex() >= cs.getEndFrame())
					|| vp.getShowFrameIndex() >= vp.getJob().getFramesCount() - 1))
				return true;
		} catch (Exception e)
		{
			// Any failure, such as a missing job, is treated as the end being reached.
			return true;
		}

		return false;
	}

}
