package org.op.video.filter;

import org.op.video.job.jobparts.JobPart;
import org.op.video.processor.Image2Process;

/**
 * One step of the per-frame filter chain, driven by a job part's settings. Filters change the
 * frame of the Image2Process in place or replace it with setMat.
 */
public abstract class FilterBase {

    /**
     * The filters read their part per frame from the Image2Process (a cut section may bring its
     * own), so the part given here is not kept.
     */
    public FilterBase(JobPart jobPart) {
    }

    /**
     * Label shown for this step while processing takes time.
     */
    public abstract String getComputingTimeProcess();

    /**
     * Called per frame. The settings come from image.getJobParts(), not from the part given to the
     * constructor.
     */
    public abstract void process(Image2Process image);
}
