/*
 * Plays a job's audio track alongside the video through a Java Sound clip. init extracts the audio
 * to a WAV file on a background thread, then opens it as a clip and notifies the extraction
 * observers. A job whose audio is missing or undecodable, or fails to extract or load, goes into a
 * static list shared by all players, so later init calls skip it. Play, mute and seek do nothing
 * until the clip exists, and positions come from the frame index and the job's frame rate.
 */
package org.op.video.player;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.AudioExtractor;

public class VideoPlayerAudio
{

	AudioInputStream audioInputStream = null;

	Clip clip = null;

	public final ArrayList<Delegs.VoidObserver> obsAudioExtraction = new ArrayList<Delegs.VoidObserver>();

	final Job job;

	private boolean playing = false;

	private boolean muted = false;

	static CopyOnWriteArrayList<Job> unavailableJobs = new CopyOnWriteArrayList<>();

	AudioExtractor extractor = null;

	public VideoPlayerAudio(Job job)
	{
		this.job = job;
	}

	/**
	 * Synchronized with loadClip, so disposal and opening the clip cannot interleave; aborting the
	 * extractor also makes a pending load skip opening the clip.
	 */
	public synchronized void dispose()
	{
		if (extractor != null)
			extractor.abort();

		if (clip != null)
		{
			clip.stop();
			clip.flush();
			clip.close();

			try
			{
				this.audioInputStream.close();
			} catch (IOException e)
			{
			}

		}
	}

	public boolean hasAudioClip()
	{
		if (clip != null)
			return true;
		else
			return false;
	}

	public void init()
	{
		if (unavailableJobs.contains(job))
			return;
		if (job.getVideoInfo() != null && job.getVideoInfo().getAudio() != null && job.getVideoInfo().getAudio().isDecodable())
		{
			extractor = new AudioExtractor(job);
			ThreadTools.runInThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						extractor.extract();

						if (!extractor.wasAborted() && extractor.success())
						{
							loadClip(new File(extractor.getWavFilename()));
						} else if (!extractor.wasAborted())
						{
							// Failed extraction marks the job unavailable for every player; an
							// aborted one (the player was disposed) does not.
							unavailableJobs.add(job);
						}
					} catch (Exception e)
					{
						unavailableJobs.add(job);
					}
				}
			});
			// Returns here so the job is marked unavailable only later, by the background thread,
			// if extraction fails.
			return;
		}
		unavailableJobs.add(job);
	}

	public boolean isPlaying()
	{
		return playing;
	}

	public void mute(boolean mute, int frameindex)
	{
		if (clip != null && mute != this.muted)
		{
			this.muted = mute;
			// Muting uses the clip's mute control; on unmute the clip is moved to the given frame
			// so the sound lines up with the video.
			BooleanControl muteControl = (BooleanControl) clip.getControl(BooleanControl.Type.MUTE);
			muteControl.setValue(mute);
			if (!muted)
			{
				seek(frameindex);
			}
		}
	}

	public void playPause(boolean play, int frameindex)
	{
		if (clip != null)
		{
			if (play)
			{
				try
				{
					// Seeks first so audio starts at the shown frame; if anything throws, the
					// playing flag is left unchanged.
					seek(frameindex);
					clip.start();
					playing = true;
				} catch (Exception e)
				{
				}

			} else
			{
				clip.stop();
				playing = false;
			}
		}
	}

	public void seek(int frameIndex)
	{
		if (clip != null)
		{
			try
			{
				// Example: frame 250 at 25 fps gives 10,000,000 microseconds, i.e. 10 seconds.
				clip.setMicrosecondPosition((long) ((frameIndex * 1000000.0d) / job.getFps()));
			} catch (Exception e)
			{
			}
		}
	}

	public void setPlaying(boolean playing)
	{
		this.playing = playing;
	}

	/**
	 * Called from loadClip on the thread started by init, so observers run off the caller's
	 * thread.
	 */
	final void fireAudioExtraction()
	{
		for (Delegs.VoidObserver o : obsAudioExtraction)
		{
			o.invoke();
		}
	}

	// opens the extracted audio file as clip; on failure the job is marked unavailable and the file removed
	private synchronized void loadClip(File file)
	{
		try
		{
			if (file != null && !extractor.wasAborted())
			{
				audioInputStream = AudioSystem.getAudioInputStream(file);
				AudioFormat audioFormat = audioInputStream.getFormat();
				clip = (Clip) AudioSystem.getLine(new DataLine.Info(Clip.class, audioFormat));
				clip.open(audioInputStream);
				mute(false, 0);
				fireAudioExtraction();
			}
		} catch (Exception e)
		{
			JavaApplication.log("Audio Error: " + file.getName());
			unavailableJobs.add(job);
			try
			{
				// The clip is dropped and the stream closed, so nothing holds the file.
				clip = null;
				if (audioInputStream != null)
					audioInputStream.close();
				if (file != null)
				{
					file.delete();
				}
			} catch (Exception e1)
			{
			}
		}
	}
}
