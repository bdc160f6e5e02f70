/*
 * Splits a job list into photo jobs and video jobs by the input file's image flag, returning new
 * lists in the original order.
 */
package org.op.video.job;

import java.util.ArrayList;
import java.util.List;

public class JobList {

	private static List<Job> filterJobs(List<Job> jobs, boolean isImage) {
		List<Job> list = new ArrayList<>();

		for (Job job : jobs) {
			if (job.getInputFile().isImage() == isImage) {
				list.add(job);
			}
		}

		return list;
	}

	public static List<Job> getImageJobs(List<Job> jobs) {
		return filterJobs(jobs, true);
	}

	public static List<Job> getVideoJobs(List<Job> jobs) {
		return filterJobs(jobs, false);
	}
}
