/*
 * Sharpens the frame with CvTools.sharpenUSM and replaces it with the returned Mat.
 */
package org.op.video.filter;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartSharpen;
import org.op.video.processor.Image2Process;

/**
 * Unsharp mask with the sharpen part's strength as the amount.
 */
public class FilterSharpen extends FilterBase {

    private static final String computingTimeLabel = JavaApplication.getLabel("ctsharpen");

    public FilterSharpen(JobPart jobPart) {
        super(jobPart);
    }

    @Override
    public String getComputingTimeProcess() {
        return computingTimeLabel;
    }

    @Override
    public void process(Image2Process image) {
        JobPartSharpen part = image.getJobParts().getSharpen();
        // A disabled part, a strength of zero or below, or an empty frame leaves the frame
        // unchanged.
        if (!part.isEnabled() || part.getStrength() <= 0 || CvTools.isEmpty(image.getMat())) {
            return;
        }
        // The amount is 1 plus the strength, so a strength of 0.5 passes 1.5.
        image.setMat(CvTools.sharpenUSM(image.getMat(), 1 + part.getStrength()));
    }
}
