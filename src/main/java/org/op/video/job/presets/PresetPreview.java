/*
 * Renders a preset preview by applying the preset to a clone of the image's job, leaving the
 * source job's settings unchanged.
 */
package org.op.video.job.presets;

import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.processor.Preview;
import org.opencv.core.Mat;

public class PresetPreview {

    public Mat getPresetPreview(Preset preset, Image2Process image2Process, int maxWidth, int maxHeight) {
        
        Job dummyJob = (Job) image2Process.getJob().clone();
        dummyJob.getInputFile().setIsImage(image2Process.getJob().getInputFile().isImage());
        
        // Only settings allowed by the preset's copy choice reach the clone.
        preset.apply(dummyJob);
        
        return new Preview().getPreview(dummyJob, image2Process, maxWidth, maxHeight);
        
    }
    
}
