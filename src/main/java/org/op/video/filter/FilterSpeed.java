package org.op.video.filter;

import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartSpeed;
import org.op.video.processor.Image2Process;

/**
 * Speed change: tells how many times a frame is written to the output (0 drops it, 2 doubles
 * it), so that frame i lands at i / speed. The picture is left as it is.
 */
public class FilterSpeed extends FilterBase {

    private static final String computingTimeLabel = JavaApplication.getLabel("ctspeed");

    public FilterSpeed(JobPart jobPart) {
        super(jobPart);
    }

    @Override
    public String getComputingTimeProcess() {
        return computingTimeLabel;
    }

    @Override
    public void process(Image2Process image) {
        JobPartSpeed part = image.getJobParts().getSpeed();
        // A speed of 0 or less is skipped because the speed is divided by below.
        if (!part.isEnabled() || part.getSpeed() <= 0 || image.getJob().getInputFile().isImage()) {
            return;
        }
        double s = part.getSpeed();
        int idx = image.getFrameIndex();
        // Frames per output slot: at speed 2, frame 0 gives 0 and frame 1 gives 1, so every other
        // frame is dropped. At speed 0.5 each frame gives 2.
        image.setOutMultiplyCount((int) (Math.floor((idx + 1) / s) - Math.floor(idx / s)));
    }
}
