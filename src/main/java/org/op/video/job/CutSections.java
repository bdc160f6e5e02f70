package org.op.video.job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ordered cut sections of a job. A merge job holds sections of other jobs.
 */
public class CutSections {
	private final Job job;
	/**
	 * A synchronized list. Iterating it needs the list's lock, as the methods below take.
	 */
	private final List<CutSection> list = Collections.synchronizedList(new ArrayList<CutSection>());

	public CutSections(Job job) {
		this.job = job;
	}

	public boolean add(CutSection section) {
		boolean added = list.add(section);
		// The job is marked changed even when the list did not change.
		job.changed(true);
		return added;
	}

	public void addAll(CutSections sections) {
		// The same CutSection objects are added, so they still refer to their own jobs.
		list.addAll(sections.getList());
		job.changed(true);
	}

	public boolean remove(CutSection section) {
		boolean removed = list.remove(section);
		job.changed(true);
		return removed;
	}

	public void clear() {
		list.clear();
		job.changed(true);
	}

	public CutSection get(int index) {
		return list.get(index);
	}

	public int size() {
		return list.size();
	}

	/**
	 * This is the live list. Callers that iterate it must synchronize on it.
	 */
	public List<CutSection> getList() {
		return list;
	}

	/**
	 * Puts a section over the whole video back when a video job has none.
	 */
	public void makeSureSectionsExist() {
		// Photo jobs may stay without any section.
		if (list.isEmpty() && !job.getInputFile().isImage()) {
			add(new CutSection(job));
		}
	}

	/**
	 * the summed duration of the enabled sections
	 */
	public long getDurationMs(boolean accountSpeedfactor, double imageOutputAsVideoDurationS) {
		long ms = 0;
		synchronized (list) {
			for (CutSection s : list) {
				if (s.isEnabled()) {
					ms += s.getDurationMs(accountSpeedfactor, imageOutputAsVideoDurationS);
				}
			}
		}
		return ms;
	}

	/**
	 * the summed frames of the enabled sections
	 */
	public int getFramesCount() {
		int frames = 0;
		synchronized (list) {
			for (CutSection s : list) {
				if (s.isEnabled()) {
					frames += s.getFramesCount();
				}
			}
		}
		return frames;
	}

	public boolean isFrameInActiveCutSection(int frame) {
		synchronized (list) {
			for (CutSection s : list) {
				if (s.isEnabled() && s.isFrameInSection(frame)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isChangeSpeedForAnyEnabledSection() {
		synchronized (list) {
			for (CutSection s : list) {
				// Only sections that merge their own parts count here; the others run at the job's
				// speed.
				if (s.isEnabled() && s.isMergeOwnJobPartsWithJob() && s.isChangeSpeed()) {
					return true;
				}
			}
		}
		return false;
	}
}
