package org.op.video.job;

/**
 * Processing speed of a job.
 */
public class JobPerformance {
	public interface JobPerformanceObserver {
		void invoke(JobPerformance p);
	}

	/**
	 * An immutable snapshot of the rate and the elapsed time.
	 */
	private final double fps;
	private final long elapsedMs;

	public JobPerformance(double fps, long elapsedMs) {
		this.fps = fps;
		this.elapsedMs = elapsedMs;
	}

	/**
	 * frames processed per second
	 */
	public double getFps() {
		return fps;
	}

	/**
	 * time spent so far
	 */
	public long getElapsedMs() {
		return elapsedMs;
	}
}
