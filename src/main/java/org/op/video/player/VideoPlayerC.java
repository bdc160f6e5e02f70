package org.op.video.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import javax.sound.sampled.AudioSystem;

import org.op.tools.observers.Delegs;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.tools.FxCvTools;

/**
 * The shared player controller: plays the job of one player view at a time. It buffers the frames
 * (VideoFramesBuffer), shows the frame asked for or, while playing, the frame of the moment, plays
 * the sound and applies the view's end-of-video policy.
 */
public class VideoPlayerC
{
	private static VideoPlayerC instance = null;

	/**
	 * There is one controller for all views. Its player thread starts here and runs for as long as
	 * the application does.
	 */
	public static synchronized VideoPlayerC getInstance()
	{
		if (instance == null)
			instance = new VideoPlayerC();
		return instance;
	}

	/** invoked (FX thread) with the index of each frame shown */
	public final List<Delegs.IntObserver> observersShowingFrameChanged = new CopyOnWriteArrayList<>();

	private volatile IVideoPlayerUi ui = null;
	private volatile Job job = null;
	private volatile VideoFramesBuffer vfb = null;
	private EndOfVideoHandling endOfVideoHandling = new EndOfVideoHandling();

	private volatile int showFrameIndex = 0;
	private volatile int userRequestedStartPlayFrameIndex = 0;
	/** the frame waiting to be shown while paused, -1 for none */
	private volatile int requestedFrameIndex = -1;
	private volatile boolean playing = false;
	private volatile boolean filtered = true;
	private volatile PlayerShowingImageSet shownImages = null;
	/** the frame the shown images belong to, -1 for none */
	private volatile int shownImagesIndex = -1;
	private volatile boolean loadingShown = false;

	/** the time base while playing: frame playStartFrame was due at playStartMs */
	private volatile long playStartMs = 0;
	private volatile int playStartFrame = 0;

	private VideoPlayerAudio audio = null;
	private VideoPlayerAudioFfPlay audioFfPlay = null;
	private volatile boolean muted = false;

	private final Object lock = new Object();

	private VideoPlayerC()
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				loop();
			}
		}, "VideoPlayerC");
		// A daemon thread, so the endless player loop never keeps the JVM from exiting.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * The unfiltered frame shown, or null.
	 */
	public Image2Process getCurrentImage()
	{
		// The volatile is read once, so a concurrent dispose can't null it between the check and
		// the use.
		PlayerShowingImageSet set = shownImages;
		if (set == null || job == null)
			return null;
		// Queue index 0: this image is not in a pipeline.
		return new Image2Process(showFrameIndex, 0, FxCvTools.getMat(set.getFrame()), job);
	}

	public Job getJob()
	{
		return job;
	}

	public int getShowFrameIndex()
	{
		return showFrameIndex;
	}

	public IVideoPlayerUi getUi()
	{
		return ui;
	}

	public int getUserRequestedStartPlayFrameIndex()
	{
		return userRequestedStartPlayFrameIndex;
	}

	public VideoFramesBuffer getVfb()
	{
		return vfb;
	}

	/**
	 * @return true when the job shown has a sound track
	 */
	public boolean hasAudio()
	{
		Job j = job;
		try
		{
			// Photos have no sound, and a failure reading the video info counts as no sound.
			return j != null && !j.getInputFile().isImage() && j.getVideoInfo().getAudio() != null;
		} catch (Exception e)
		{
			return false;
		}
	}

	public boolean isMuted()
	{
		return muted;
	}

	public boolean isPlaying()
	{
		return playing;
	}

	/**
	 * Toggles play and pause of the view's job.
	 */
	public void playPause(IVideoPlayerUi ui)
	{
		setPlaying(ui, !playing, false);
	}

	/**
	 * Buffers again from the frame shown, e.g. after the filters or the preview switch changed, and
	 * shows it again.
	 */
	public void updateFilters()
	{
		IVideoPlayerUi ui = this.ui;
		// attach may already have restarted the buffering; it is restarted here again from the
		// frame shown.
		if (ui == null || !attach(ui))
			return;
		synchronized (lock)
		{
			filtered = ui.isPreviewFilters();
			vfb.startBuffering(showFrameIndex, filtered);
			// When paused, the loop is asked to show the frame again. When playing, the clock
			// restarts there, so the buffering time skips no frames.
			if (!playing)
				requestedFrameIndex = showFrameIndex;
			else
				restartClock(showFrameIndex);
		}
	}

	/**
	 * Detaches the view (when it is disposed): playing and buffering stop.
	 */
	public void dispose(IVideoPlayerUi ui)
	{
		synchronized (lock)
		{
			// Only the view that is attached may detach; a late dispose from a view already
			// replaced does nothing.
			if (this.ui != ui)
				return;
			stop();
			disposeAudio();
			if (vfb != null)
				vfb.dispose();
			this.ui = null;
			this.job = null;
			this.vfb = null;
			shownImages = null;
			shownImagesIndex = -1;
		}
	}

	public void setMuted(boolean muted)
	{
		this.muted = muted;
		if (audio != null)
			audio.mute(muted, showFrameIndex);
		if (audioFfPlay != null)
			audioFfPlay.mute(muted, showFrameIndex);
	}

	/**
	 * Starts or stops playing.
	 * 
	 * @param skipEndOfVideo
	 *            false for a user's click: at the end of the video the end-of-video policy decides
	 *            what play does
	 */
	public void setPlaying(IVideoPlayerUi ui, boolean play, boolean skipEndOfVideo)
	{
		// This switches to the view's job first; a view without a job is ignored.
		if (!attach(ui))
			return;
		if (play && !skipEndOfVideo)
		{
			// This records where the user started playing.
			userRequestedStartPlayFrameIndex = showFrameIndex;
			// A click on play at the end goes to the policy instead, which by default rewinds and
			// plays from 0. The return keeps play below from running at the end.
			if (endOfVideoHandling.isReachedEndOfVideo(this))
			{
				endOfVideoHandling.handleEndOfVideoClickPlay(this);
				return;
			}
		}
		synchronized (lock)
		{
			// Asking for the state already set changes nothing and does not notify the view.
			if (play == playing)
				return;
			playing = play;
			if (play)
			{
				// Any frame waiting from the pause is dropped; while playing, the clock picks the
				// frame.
				requestedFrameIndex = -1;
				// Play starts at the frame shown, not at the time it last stopped.
				restartClock(showFrameIndex);
			}
			playAudio(play);
		}
		final boolean p = play;
		// The view learns the state on the FX thread, after the lock is released.
		Platform.runLater(new Runnable()
		{
			@Override
			public void run()
			{
				IVideoPlayerUi u = VideoPlayerC.this.ui;
				if (u != null)
					u.showPlaying(p);
			}
		});
	}

	/**
	 * Shows a frame of the view's job (playing goes on from there).
	 * 
	 * @param userRequest
	 *            true when the user chose the frame: playing then counts as started there
	 */
	public void setShowFrameIndex(IVideoPlayerUi ui, int frameIndex, boolean userRequest)
	{
		if (!attach(ui))
			return;
		int count = job.getFramesCount();
		// With 150 frames, 200 becomes 149 and -5 becomes 0. An unknown count (0) only clamps at
		// 0.
		int index = Math.max(0, count > 0 ? Math.min(frameIndex, count - 1) : frameIndex);
		synchronized (lock)
		{
			if (userRequest)
				userRequestedStartPlayFrameIndex = index;
			showFrameIndex = index;
			if (playing)
			{
				// A seek while playing moves both the clock and the sound to the new frame.
				restartClock(index);
				playAudio(true);
			} else
				requestedFrameIndex = index;
		}
	}

	/**
	 * Stops playing and buffering.
	 */
	public void stop()
	{
		synchronized (lock)
		{
			boolean wasPlaying = playing;
			playing = false;
			playAudio(false);
			if (vfb != null)
				vfb.stop();
			// The view is told only when playing really stopped.
			if (wasPlaying)
				Platform.runLater(new Runnable()
				{
					@Override
					public void run()
					{
						IVideoPlayerUi u = VideoPlayerC.this.ui;
						if (u != null)
							u.showPlaying(false);
					}
				});
		}
	}

	/**
	 * Buffers again after a stop and shows the frame of before.
	 */
	public void resume()
	{
		IVideoPlayerUi ui = this.ui;
		if (ui == null || !attach(ui))
			return;
		synchronized (lock)
		{
			// A running buffering is kept; it is restarted only after a stop.
			if (!vfb.isRunning())
				vfb.startBuffering(showFrameIndex, filtered);
			if (!playing)
				requestedFrameIndex = showFrameIndex;
		}
	}

	/**
	 * Attaches a view: when it is another view or its job changed, playing stops and the view's job
	 * is buffered from scratch.
	 */
	public void setUi(IVideoPlayerUi ui)
	{
		attach(ui);
	}

	private boolean attach(IVideoPlayerUi newUi)
	{
		if (newUi == null || newUi.getJob() == null)
			return false;
		synchronized (lock)
		{
			// For the same view and job, only a width or preview-filter change restarts the
			// buffering, from the frame shown.
			if (newUi == this.ui && newUi.getJob() == this.job && vfb != null)
			{
				if (vfb.setVidWidth(newUi.getVidWidth()) || filtered != newUi.isPreviewFilters())
				{
					filtered = newUi.isPreviewFilters();
					vfb.startBuffering(showFrameIndex, filtered);
				}
				return true;
			}
			// The old buffer and sound are stopped before they are replaced, because stop and
			// disposeAudio act on the current fields.
			stop();
			disposeAudio();
			this.ui = newUi;
			this.job = newUi.getJob();
			EndOfVideoHandling h = newUi.getEndOfVideoHandling();
			// A view without a policy gets the default: stop at the last frame.
			endOfVideoHandling = h != null ? h : new EndOfVideoHandling();
			vfb = VideoFramesBuffer.getNew();
			vfb.setJob(job);
			vfb.setVidWidth(newUi.getVidWidth());
			filtered = newUi.isPreviewFilters();
			// The frame indices of the old job don't apply to the new one, so they are reset.
			showFrameIndex = 0;
			userRequestedStartPlayFrameIndex = 0;
			requestedFrameIndex = -1;
			shownImages = null;
			shownImagesIndex = -1;
			initAudio();
			return true;
		}
	}

	private void disposeAudio()
	{
		if (audio != null)
			audio.dispose();
		if (audioFfPlay != null)
			audioFfPlay.dispose();
		audio = null;
		audioFfPlay = null;
	}

	/**
	 * The sound plays as a javax.sound clip when the system has a mixer, else through ffplay.
	 */
	private void initAudio()
	{
		if (job.getInputFile().isImage())
			return;
		// A javax.sound clip needs at least one mixer.
		if (AudioSystem.getMixerInfo().length > 0)
		{
			audio = new VideoPlayerAudio(job);
			audio.init();
		} else
			audioFfPlay = new VideoPlayerAudioFfPlay(job);
	}

	private void playAudio(boolean play)
	{
		// While muted, play starts no sound, but a pause still stops it.
		if (muted && play)
			return;
		if (audio != null)
			audio.playPause(play, showFrameIndex);
		// ffplay is always stopped first and only started again for play, each time at the frame
		// shown.
		if (audioFfPlay != null)
			audioFfPlay.playPause(false, showFrameIndex);
		if (audioFfPlay != null && play)
			audioFfPlay.playPause(true, showFrameIndex);
	}

	private void restartClock(int frameIndex)
	{
		playStartFrame = frameIndex;
		// From here on, frame playStartFrame is due at playStartMs.
		playStartMs = System.currentTimeMillis();
	}

	/**
	 * The player thread: shows the frame waiting while paused, or the frame of the moment while
	 * playing; restarts buffering when a frame can't come from the running buffering.
	 */
	private void loop()
	{
		while (true)
		{
			try
			{
				// The loop polls every 5 ms while playing and every 15 ms while paused.
				Thread.sleep(playing ? 5 : 15);
				// Both are read once, so one round uses one buffer and one job even if a view
				// attaches meanwhile.
				VideoFramesBuffer b = vfb;
				Job j = job;
				if (b == null || j == null)
					continue;
				int index;
				// This gives the frame of the moment: at 30 fps, 2000 ms after starting at 100, it
				// is frame 160. The cast truncates, so a frame stays until its whole time has
				// passed.
				if (playing)
					index = playStartFrame + (int) ((System.currentTimeMillis() - playStartMs) * j.getFps() / 1000.0);
				else if (requestedFrameIndex >= 0)
					index = requestedFrameIndex;
				else
					continue;
				int count = j.getFramesCount();
				// The index holds at the last frame, so checkEnd sees the end. An unknown count is
				// never clamped.
				if (count > 0 && index > count - 1)
					index = count - 1;
				// The same frame is still due, so nothing new is shown, but the end may have been
				// reached.
				if (playing && index == shownImagesIndex)
				{
					checkEnd();
					continue;
				}
				PlayerShowingImageSet set = null;
				FramesCache cache = b.getFramesCache();
				try
				{
					// No cache is handled like a frame the buffering won't bring: buffering starts
					// at it.
					if (cache == null)
						throw new FramesCacheException(index, "not buffering");
					set = cache.getFrame(index);
				} catch (FramesCacheException e)
				{
					synchronized (lock)
					{
						// Only the buffer still attached restarts; one replaced meanwhile is left
						// alone.
						if (b == vfb)
							b.startBuffering(index, filtered);
					}
				}
				// The frame is not buffered yet, or the buffering just restarted.
				if (set == null)
				{
					showLoading(true);
					if (playing)
						restartClock(index); // waits for the frame, the time stands still
					continue;
				}
				synchronized (lock)
				{
					// A view attached meanwhile makes this frame belong to the old job, so it is
					// dropped.
					if (b != vfb)
						continue;
					showFrameIndex = index;
					shownImages = set;
					shownImagesIndex = index;
					// A pending request is cleared only if no newer one came meanwhile.
					if (!playing && requestedFrameIndex == index)
						requestedFrameIndex = -1;
				}
				// The frame is posted outside the lock.
				show(index, set);
				if (playing)
					checkEnd();
			} catch (Exception e)
			{
				// A failure is logged and the loop goes on; this is the only player thread and
				// must not end.
				org.op.tools.app.JavaApplication.log(e);
			}
		}
	}

	private void checkEnd()
	{
		if (playing && endOfVideoHandling.isReachedEndOfVideo(this))
			endOfVideoHandling.handleEndOfVideoWhilePlaying(this);
	}

	private void showLoading(final boolean loading)
	{
		// The FX thread is called only on a change, not on every round.
		if (loadingShown == loading)
			return;
		loadingShown = loading;
		Platform.runLater(new Runnable()
		{
			@Override
			public void run()
			{
				IVideoPlayerUi u = ui;
				if (u != null)
					u.showLoading(loading);
			}
		});
	}

	private void show(final int index, final PlayerShowingImageSet set)
	{
		showLoading(false);
		// The view is taken now; if another one is attached before the FX thread runs, the frame
		// is dropped.
		final IVideoPlayerUi u = ui;
		Platform.runLater(new Runnable()
		{
			@Override
			public void run()
			{
				if (u != ui)
					return;
				u.showFrame(set, index);
				for (Delegs.IntObserver o : observersShowingFrameChanged)
					o.invoke(index);
			}
		});
	}
}
