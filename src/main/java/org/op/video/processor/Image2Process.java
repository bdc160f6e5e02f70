package org.op.video.processor;

import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.op.video.meta.MetaInfo;
import org.opencv.core.Mat;

/**
 * One frame (or photo) in processing: its Mat, its index, its job and the cut section whose
 * settings apply to it.
 */
public class Image2Process implements QueueElement {
	private Mat mat;
	private final Job job;
	private final int frameIndex;
	/**
	 * This is not final, since setQueueIndex may renumber the frame later.
	 */
	private long queueIndex;
	private CutSection cutSection = null;
	/** How many times the frame is written to the output: 0 drops it, 2 doubles it (speed). */
	private int outMultiplyCount = 1;

	/**
	 * The queue index orders the frame in a pipeline; 0 is used outside one.
	 */
	public Image2Process(int frameIndex, int queueIndex, Mat mat, Job job) {
		this.frameIndex = frameIndex;
		this.queueIndex = queueIndex;
		this.mat = mat;
		this.job = job;
	}

	public CutSection getCutSection() {
		return cutSection;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public Job getJob() {
		return job;
	}

	/**
	 * The settings for this frame: those of its cut section when the section uses its own, else the
	 * job's.
	 */
	public JobParts getJobParts() {
		// Frames outside any section, and sections without their own settings, use the job's
		// settings.
		if (cutSection != null && cutSection.isMergeOwnJobPartsWithJob())
			return cutSection.getMergedJobParts();
		return job.getJobParts();
	}

	public Mat getMat() {
		return mat;
	}

	public MetaInfo getMeta() {
		return job.getMeta();
	}

	public int getOutMultiplyCount() {
		return outMultiplyCount;
	}

	@Override
	public long getQueueIndex() {
		return queueIndex;
	}

	public void setCutSection(CutSection cutSection) {
		this.cutSection = cutSection;
	}

	public void setMat(Mat mat) {
		this.mat = mat;
	}

	public void setOutMultiplyCount(int outMultiplyCount) {
		this.outMultiplyCount = outMultiplyCount;
	}

	public void setQueueIndex(long queueIndex) {
		this.queueIndex = queueIndex;
	}
}
