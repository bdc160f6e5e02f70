/*
 * Plays a job's audio by launching an FfPlayExecutor process with no display, started at the time
 * of the given frame and stopped by destroying the process. Each play or stop first ends any
 * running process. Mute is carried out as stopping playback and, on unmute, restarting it at the
 * given frame.
 */
package org.op.video.player;

import org.op.tools.misc.StringTools;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderBase;
import org.op.video.processor.ffmpeg.execute.FfPlayExecutor;

public class VideoPlayerAudioFfPlay
{

	private Job job;
	private boolean playing = false;
	private boolean muted = false;

	private FfPlayExecutor executor = null;

	public VideoPlayerAudioFfPlay(Job job)
	{
		this.job = job;
	}

	private void stopExecutor()
	{
		try
		{
			// Throws when no executor exists yet; the exception is ignored, so stopping before the
			// first play does nothing.
			executor.destroy(false);
		} catch (Exception ex)
		{

		}
	}

	public void dispose()
	{
		stopExecutor();
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		stopExecutor();
	}

	/**
	 * Returns true if the job's video has an audio stream.
	 */
	public boolean hasAudioClip()
	{
		try
		{
			if (this.job.getVideoInfo().getAudio() != null)
				return true;
		} catch (Exception ex)
		{
		}
		return false;
	}

	public boolean isPlaying()
	{
		return playing;
	}

	public void mute(boolean mute, int frameIndex)
	{
		if (hasAudioClip() && mute != this.muted)
		{
			this.muted = mute;
			if (this.muted)
			{
				playPause(false, 0);
			} else
			{
				playPause(true, frameIndex);
			}
		}
	}

	public void playPause(boolean play, int frameIndex)
	{
		if (hasAudioClip())
		{
			// Only a change of state acts, so a play request while already playing is ignored,
			// even for another frame.
			if (play != this.playing)
			{
				stopExecutor();

				if (play)
				{
					try
					{
						// The frame's millisecond timestamp is clamped at 0 and formatted as the
						// -ss start time.
						String time = StringTools.getMsToTimeString(Math.max(QpVideoFramesReaderBase.getMsTimeStamp(frameIndex, job), 0L));
						executor = FfPlayExecutor.create();
						executor.addArgument("-nodisp");
						executor.addArgument("-ss");
						executor.addArgument(time);
						executor.addArgument("-i");
						executor.addArgument(job.getInputFile().getReadFileName());
						System.out.println("Audio play at " + time);
						executor.execute(true, "audio");
						this.playing = true;
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				} else
				{
					System.out.println("Audio stop");
					// Stopping only clears the flag, because the process was already destroyed
					// above.
					this.playing = false;
				}

			}
		}
	}

	public void setPlaying(boolean playing)
	{
		this.playing = playing;
	}

}
