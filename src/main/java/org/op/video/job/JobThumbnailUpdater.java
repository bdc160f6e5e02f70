/*
 * Recomputes filtered thumbnails on a single background worker started when the singleton is
 * created. post queues a job; the worker drains the queue, stores each job's thumbnailFiltered
 * under its thumbnailLock and notifies its reset observers, then sleeps 500 ms between polls until
 * stop clears running.
 */
package org.op.video.job;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.op.tools.observers.Delegs;
import org.op.tools.threading.NpThreadPool;
import org.op.tools.threading.ThreadTools;

public class JobThumbnailUpdater {
	private volatile boolean running = true;
	private static JobThumbnailUpdater INSTANCE = new JobThumbnailUpdater();

	public static JobThumbnailUpdater getInstance() {
		return INSTANCE;
	}

	private final ConcurrentLinkedQueue<Job> pendingJobs = new ConcurrentLinkedQueue<Job>();

	private JobThumbnailUpdater() {
		final JobThumbnailUpdater updater = this;
		NpThreadPool.getInstance().getExecutor(updater.getClass().getName(), 1).execute(new Runnable() { // restricted to 1 thread
			@Override
			public final void run() {
				while (updater.running) {
					while (updater.pendingJobs.size() > 0) {
						Job job = updater.pendingJobs.poll();
						synchronized (job.thumbnailLock) {
							job.thumbnailFiltered = job.getThumbnailFiltered();
							for (Delegs.VoidObserver observer : job.observersThumbnailReset)
								observer.invoke();
						}
					}
					ThreadTools.sleep(500);
				}
			}
		});
	}

	public void post(Job job) {
		// A job already waiting is not queued again, so repeated posts before the worker reaches
		// it lead to one recomputation.
		if (!pendingJobs.contains(job))
			pendingJobs.add(job);
	}
	public void stop() {
		running = false;
	}
}
