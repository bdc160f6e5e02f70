/*
 * Turns queued items, taken as file paths, into jobs through JobFactory and collects the ones that
 * succeed; failures are logged and reported as false.
 */
package org.op.video.job;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.tools.threading.ThreadedProcessor;

/**
 * this class is for processing file parameters into jobs
 * 
 */
@Deprecated
public class JobCreatorTp extends ThreadedProcessor {

	private List<Job> jobs = new ArrayList<>();

	@Override
	protected boolean doProcess(Object item) {
		// String.valueOf turns a null item into the path "null".
		String file = String.valueOf(item);
		try {

			Job job = JobFactory.getJob(file);
			jobs.add(job);
			return true;
		} catch (JobCreateException e) {
			JavaApplication.log(e);
			return false;
		}
	}

	public List<Job> getReadJobs() {
		return jobs;
	}

	@Override
	protected String getThreadPoolName() {
		return this.getClass().getName();
	}

	@Override
	protected int getThreadPoolSize() {
		// Requests a pool of a single thread.
		return 1;
	}

	@Override
	public void reset() {
		super.reset();

		// The collected jobs are cleared after the base reset.
		jobs.clear();
	}
}
