/*
 * Swaps the frame's palette colours through ColorReplacement when the colour-map part is enabled
 * and has a map. The result becomes a new frame Mat on the Image2Process.
 */
package org.op.video.filter;

import org.op.opencv.CvTools;
import org.op.opencv.JMat;
import org.op.opencv.palette.ColorReplacement;
import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartColorMap;
import org.op.video.processor.Image2Process;

/**
 * Replaces the palette colours of an image by the ones its colour map names.
 */
public class FilterColorMap extends FilterBase {

    private static final String computingTimeLabel = JavaApplication.getLabel("ctcolormap");

    public FilterColorMap(JobPart jobPart) {
        super(jobPart);
    }

    @Override
    public String getComputingTimeProcess() {
        return computingTimeLabel;
    }

    @Override
    public void process(Image2Process image) {
        JobPartColorMap part = image.getJobParts().getColorMap();
        if (!part.isEnabled() || part.getColorMap() == null || CvTools.isEmpty(image.getMat())) {
            return;
        }
        // The palette is worked out before it is read. If there is still none afterwards, the
        // frame passes through unchanged.
        part.calcPalette(false);
        if (part.getImgPalette() == null) {
            return;
        }
        // ColorReplacement takes a JMat, so a frame that already is one is used as it is, and any
        // other frame is cloned into one.
        JMat src = image.getMat() instanceof JMat ? (JMat) image.getMat() : CvTools.clone(image.getMat());
        image.setMat(new ColorReplacement().replaceColors(src, part.getColorMap()));
    }
}
