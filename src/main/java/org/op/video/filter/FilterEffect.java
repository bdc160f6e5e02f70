/*
 * Looks up the part's effect by name for each frame and runs it at full strength on a copy. The
 * copy is then blended back onto the frame in place, using the part's blend mode and opacity, so
 * the frame Mat is never replaced.
 */
package org.op.video.filter;

import org.op.opencv.CvTools;
import org.op.opencv.effects.Effect;
import org.op.opencv.effects.EffectsLibrary;
import org.op.opencv.effects.ImageBlending;
import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartEffect;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

/**
 * Applies the named look from the EffectsLibrary, blended over the frame with the part's blend
 * mode and opacity.
 */
public class FilterEffect extends FilterBase {

    private static final String computingTimeLabel = JavaApplication.getLabel("cteffect");

    public FilterEffect(JobPart jobPart) {
        super(jobPart);
    }

    @Override
    public String getComputingTimeProcess() {
        return computingTimeLabel;
    }

    @Override
    public void process(Image2Process image) {
        JobPartEffect part = image.getJobParts().getEffect();
        Mat frame = image.getMat();
        if (!part.isEnabled() || CvTools.isEmpty(frame)) {
            return;
        }
        Effect effect = new EffectsLibrary().getEffect(part.getEffectName());
        // An unknown effect name or an opacity of zero or below leaves the frame as it is.
        if (effect == null || part.getOpacity() <= 0) {
            return;
        }
        // The effect works on a clone so the unfiltered frame stays as the blend base. An opacity
        // above 1 is clamped to 1 when blending.
        Mat look = CvTools.clone(frame);
        effect.filter(look, 1.0);
        new ImageBlending().blend(part.getBlendMode(), frame, look, (float) Math.min(1, part.getOpacity()));
        CvTools.release(look);
    }
}
