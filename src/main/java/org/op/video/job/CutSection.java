package org.op.video.job;

import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyInteger;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobParts;

/**
 * A frame range of a job (start included, end excluded) with job parts of its own.
 */
public class CutSection {
	private final Job job;
	private Job mergerJob = null;

	/**
	 * Start, end and enabled changes call changed(false); the merge flag calls changed(true).
	 */
	private final NpPropertyListener jobChange = new NpPropertyListener() {
		@Override
		public final void invoke(NpProperty property, Object newValue) {
			job.changed(false);
		}
	};

	private final NpPropertyInteger startFrame;
	private final NpPropertyInteger endFrame;
	private final NpPropertyBoolean enabled = new NpPropertyBoolean(jobChange, true);

	private boolean mergeOwnJobPartsWithJob = false;

	private final JobParts jobParts;

	/**
	 * A section over the whole job.
	 */
	public CutSection(Job job) {
		this.job = job;
		startFrame = new NpPropertyInteger(jobChange, 0);
		// The end is excluded, so setting it to the frame count covers every frame.
		endFrame = new NpPropertyInteger(jobChange, job.getFramesCount(false));
		jobParts = new JobParts(job, true, this);
	}

	public Job getJob() {
		return job;
	}

	/**
	 * the job of a merge whose output settings the section is exported with, null if none
	 */
	public Job getMergerJob() {
		return mergerJob;
	}

	public void setMergerJob(Job mergerJob) {
		this.mergerJob = mergerJob;
	}

	public int getStartFrame() {
		return startFrame.get();
	}

	public void setStartFrame(int frame) {
		startFrame.set(frame);
	}

	public NpPropertyInteger startFrameProperty() {
		return startFrame;
	}

	public int getEndFrame() {
		return endFrame.get();
	}

	public void setEndFrame(int frame) {
		endFrame.set(frame);
	}

	public NpPropertyInteger endFrameProperty() {
		return endFrame;
	}

	public boolean isEnabled() {
		return enabled.get();
	}

	public void setEnabled(boolean enabled) {
		this.enabled.set(enabled);
	}

	public NpPropertyBoolean enabledProperty() {
		return enabled;
	}

	public boolean isMergeOwnJobPartsWithJob() {
		return mergeOwnJobPartsWithJob;
	}

	public void setMergeOwnJobPartsWithJob(boolean merge) {
		if (merge != mergeOwnJobPartsWithJob) {
			mergeOwnJobPartsWithJob = merge;
			job.changed(true);
		}
	}

	/**
	 * the section's own parts
	 */
	public JobParts getJobParts() {
		return jobParts;
	}

	/**
	 * The parts the section's frames are processed with: the job's parts, or, when the section
	 * merges its own parts, each part enabled in the section in place of the job's.
	 */
	public JobParts getMergedJobParts() {
		JobParts jp = job.getJobParts();
		if (!mergeOwnJobPartsWithJob) {
			return jp;
		}
		JobParts s = jobParts;
		// The masked overlay always comes from the job, never from the section.
		return new JobParts(job, pick(s.getColorMap(), jp.getColorMap()), pick(s.getColor(), jp.getColor()),
				pick(s.getEffect(), jp.getEffect()), pick(s.getFisheye(), jp.getFisheye()),
				pick(s.getFlicker(), jp.getFlicker()), pick(s.getNoise(), jp.getNoise()),
				pick(s.getRotateCrop(), jp.getRotateCrop()), pick(s.getShake(), jp.getShake()),
				pick(s.getSharpen(), jp.getSharpen()), pick(s.getSpeed(), jp.getSpeed()), pick(s.getText(), jp.getText()),
				jp.getMaskedOverlay(), pick(s.getRoundedCorners(), jp.getRoundedCorners()),
				pick(s.getTiltShift(), jp.getTiltShift()), pick(s.getWatermark(), jp.getWatermark()), this);
	}

	private static <T extends JobPart> T pick(T sectionPart, T jobPart) {
		// An enabled section part replaces the job's part as a whole. A disabled one falls back to
		// the job's part, whatever the section part holds.
		return sectionPart.isEnabled() ? sectionPart : jobPart;
	}

	public int getFramesCount() {
		// An end before the start gives 0 rather than a negative count.
		return Math.max(0, getEndFrame() - getStartFrame());
	}

	public boolean isFrameInSection(int frame) {
		return frame >= getStartFrame() && frame < getEndFrame();
	}

	/**
	 * A photo lasts the given time; a video section lasts its frames at the job's frame rate,
	 * divided by the speed factor when that is counted and on.
	 */
	public long getDurationMs(boolean accountSpeedfactor, double imageOutputAsVideoDurationS) {
		double ms;
		if (job.getInputFile().isImage()) {
			ms = imageOutputAsVideoDurationS * 1000.0;
		} else {
			// 250 frames at 25 fps give 10000 ms, and a speed of 2 turns that into 5000 ms.
			ms = getFramesCount() / job.getFps() * 1000.0;
		}
		if (accountSpeedfactor) {
			JobParts parts = getMergedJobParts();
			// A speed of zero or below is ignored, so there is no division by zero.
			if (parts.getSpeed().isEnabled() && parts.getSpeed().getSpeed() > 0) {
				ms /= parts.getSpeed().getSpeed();
			}
		}
		// Fractions of a millisecond are truncated.
		return (long) ms;
	}

	public boolean isChangeSpeed() {
		// Without merging, this is the job's own speed setting.
		return getMergedJobParts().getSpeed().isEnabled();
	}
}
