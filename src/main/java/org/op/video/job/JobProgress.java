/*
 * Immutable snapshot passed to JobProgressObserver callbacks, holding frames done out of a total,
 * a finished flag, or an error.
 */
package org.op.video.job;

/**
 * Progress or status of analysing or processing a job.
 */
public class JobProgress {
	public interface JobProgressObserver {
		void invoke(JobProgress p);
	}

	private final int framesDone;
	private final int framesTotal;
	private final Exception error;
	private final boolean finished;

	public JobProgress(int framesDone, int framesTotal) {
		this(framesDone, framesTotal, false);
	}

	public JobProgress(int framesDone, int framesTotal, boolean finished) {
		this.framesDone = framesDone;
		this.framesTotal = framesTotal;
		this.finished = finished;
		this.error = null;
	}

	public JobProgress(Exception error) {
		this.framesDone = 0;
		this.framesTotal = 0;
		// An error always counts as finished, with no frames.
		this.finished = true;
		this.error = error;
	}

	/**
	 * 0..1, 0 when the total is unknown.
	 */
	public double getProgress() {
		// Clamped to 1, e.g. 120 done of 100 gives 1.0; a total of 0 gives 0 instead of dividing
		// by zero.
		return framesTotal > 0 ? Math.min(1.0, (double) framesDone / framesTotal) : 0;
	}

	public Exception getError() {
		return error;
	}

	public boolean isError() {
		return error != null;
	}

	public boolean isFinished() {
		return finished;
	}
}
