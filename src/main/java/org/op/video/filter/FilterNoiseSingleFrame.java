/*
 * Per-frame noise step that hands the frame to a FilterDenoiseSingleCpu built with the noise
 * part's strength. The denoised Mat replaces the frame.
 */
package org.op.video.filter;

import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartNoise;
import org.op.video.processor.Image2Process;

/**
 * Noise reduction of each frame on its own, at the noise part's strength.
 */
public class FilterNoiseSingleFrame extends FilterBase {

    private static final String computingTimeLabel = JavaApplication.getLabel("ctnoise");

    public FilterNoiseSingleFrame(JobPart jobPart) {
        super(jobPart);
    }

    @Override
    public String getComputingTimeProcess() {
        return computingTimeLabel;
    }

    @Override
    public void process(Image2Process image) {
        JobPartNoise part = image.getJobParts().getNoise();
        if (!part.isEnabled()) {
            return;
        }
        // A new denoiser is made per frame, so it takes the strength of the part this frame
        // carries.
        new FilterDenoiseSingleCpu(part.getStrength()).denoise(image);
    }
}
