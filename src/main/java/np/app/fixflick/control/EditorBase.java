package np.app.fixflick.control;

import org.op.tools.fx.FxTools;
import org.op.tools.threading.ThreadTools;

/**
 * Base of the editors: coalesces the refresh requests of the filter panels. Every request shows a
 * quick preview at once; the full refresh of the current frame runs once the requests have stopped
 * for UPDATE_DELAY_MS.
 */
public abstract class EditorBase implements IEditor {

	/**
	 * Pause after the last request before the full refresh runs.
	 */
	public static final int UPDATE_DELAY_MS = 300;

	/**
	 * Set by the subclasses in dispose; ends the delayed-update thread.
	 */
	protected volatile boolean disposed = false;

	/**
	 * True while setJob builds the editor; refreshes are skipped meanwhile.
	 */
	protected volatile boolean isInitJob = false;

	private volatile boolean stopped = false;

	/**
	 * Time of the latest pending request, 0 when none is pending.
	 */
	private volatile long requestTime = 0;

	private volatile boolean quickRequested = false;

	private Thread delayedUpdateThread = null;

	/**
	 * Quick preview from the editor's cached image; must not block.
	 */
	protected abstract void quickUpdatePreview();

	@Override
	public void resume() {
		stopped = false;
	}

	/**
	 * Starts the thread that serves updateFilterCacheAndShowCurrentFrameDelayed until the editor
	 * is disposed; a second call does nothing.
	 */
	protected synchronized void startDelayedUpdateThread() {
		// Synchronized with the null check, so an editor never gets two threads.
		if (delayedUpdateThread != null)
			return;
		delayedUpdateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!disposed) {
					// Polls every 50 ms, so the full refresh comes 300 to about 350 ms after the
					// last request.
					ThreadTools.sleep(50);
					// While stopped or building, requests stay pending and are served after resume
					// or once setJob ends.
					if (stopped || isInitJob)
						continue;
					if (quickRequested) {
						// Cleared before the preview, so a request made during the preview gives
						// one more preview.
						quickRequested = false;
						quickUpdatePreview();
					}
					long t = requestTime;
					if (t != 0 && System.currentTimeMillis() - t >= UPDATE_DELAY_MS) {
						// A request made while the refresh is posted sets a new time and so
						// gives one more refresh.
						requestTime = 0;
						FxTools.runInFx(() -> {
							// The editor can be disposed between posting and running, so disposed
							// is checked again here.
							if (!disposed)
								updateFilterCacheAndShowCurrentFrame();
						});
					}
				}
			}
		}, "EditorDelayedUpdate");
		// Daemon, so this loop never keeps the JVM alive.
		delayedUpdateThread.setDaemon(true);
		delayedUpdateThread.start();
	}

	@Override
	public void stop() {
		stopped = true;
	}

	@Override
	public void updateFilterCacheAndShowCurrentFrameDelayed() {
		quickRequested = true;
		// Each call moves the time forward, so continuous changes such as a slider drag postpone
		// the full refresh until they pause.
		requestTime = System.currentTimeMillis();
	}

}
