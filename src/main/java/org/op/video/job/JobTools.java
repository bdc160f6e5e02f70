package org.op.video.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.tools.misc.StringTools;

public class JobTools {

	/**
	 * Maps each job to the jobs its export writes: the job itself, or, for a video whose sections
	 * are exported one by one, a copy per enabled section, named with the section number.
	 */
	public static HashMap<Job, List<Job>> getJobsMap(List<Job> jobs) {
		HashMap<Job, List<Job>> map = new HashMap<>();
		for (Job job : jobs) {
			map.put(job, getExportJobs(job));
		}
		return map;
	}

	public static HashMap<Job, List<Job>> getJobsMap(Job job) {
		List<Job> jobs = new ArrayList<>();
		jobs.add(job);
		return getJobsMap(jobs);
	}

	private static List<Job> getExportJobs(Job job) {
		List<Job> list = new ArrayList<>();
		// A photo, an export that is not split, or fewer than two sections gives the job
		// unchanged.
		if (job.getInputFile().isImage() || !job.getOutputSettings().isExportSectionsIndividually()
				|| job.getCutSections().size() < 2) {
			list.add(job);
			return list;
		}
		// Iterates over a copy of the list, not the live list.
		List<CutSection> sections = new ArrayList<>(job.getCutSections().getList());
		for (int i = 0; i < sections.size(); i++) {
			if (!sections.get(i).isEnabled()) {
				continue;
			}
			Job copy = (Job) job.clone();
			// Keeps only the copy's section at the same index as this enabled section.
			CutSection keep = copy.getCutSections().get(i);
			copy.getCutSections().getList().retainAll(java.util.Collections.singletonList(keep));
			// The number is the 1-based position among all sections, disabled ones included. If
			// only sections 1 and 3 are enabled, the suffixes are "_1" and "_3".
			copy.additionalNamingInfo = job.getAdditionalNamingInfo() + "_" + (i + 1);
			list.add(copy);
		}
		return list;
	}

	/**
	 * The time of a frame as text, optionally followed by the frame number, e.g. "00:00:04.000
	 * (100)".
	 */
	public static String getTimeString(int frame, Job job, boolean withFrameNumber) {
		// Frame 100 at 25 fps gives 4000 ms.
		long ms = (long) (frame / job.getFps() * 1000.0);
		String s = StringTools.getMsToTimeString(ms);
		if (withFrameNumber) {
			s += " (" + frame + ")";
		}
		return s;
	}
}
