/*
 * Groups fifteen editing parts for one Job and runs each operation over them in one fixed array
 * order. getFilters gathers per-frame filters in that order, while getQueueFilters and
 * hasQueueFilters cover the multi-frame noise and flicker processing for non-image input. For
 * non-image, non-preview output, getFilters leaves out multi-frame noise, and getQueueFilters adds
 * it as a queue processor. getOptimumInputWidth scales the output width up to allow for the
 * margins that the shake and rotate-crop parts use. The job reference can be replaced with setJob,
 * but the part objects are fixed for the life of this instance.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;

import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterFlickerMultiFramesAsync;
import org.op.video.filter.FilterNoiseMultiFrames;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class JobParts {
    
    private final JobPartColor color;
    private final JobPartColorMap colorMap;
    private final JobPartEffect effect;
    private final JobPartFisheye fisheye;
    private final JobPartFlicker flicker;
    public Job job;
    private final JobPartNoise noise;
    private final JobPartRotate rotateCrop;
    private final JobPartShake shake;
    private final JobPartSharpen sharpen;
    private final JobPartSpeed speed;
    private final JobPartText text;
    private final JobPartMaskedOverlay maskedOverlay;
    private final JobPartRoundedCorners roundedCorners;
    private final JobPartTiltShift tiltShift;
    private final JobPartWatermark watermark;
    
    private final JobPart[] allParts;
    
    private final CutSection cutSection;
    
    /**
     * Passed to job.changed by disableAll. Only the first constructor sets it; the other two
     * constructors leave it false.
     */
    private boolean changed;
    
    /**
     * Builds each part from the job, passing the changed flag to all parts except colorMap, speed
     * and maskedOverlay. rotateCrop and maskedOverlay are also told whether a cut section exists.
     */
    public JobParts(Job job, boolean changed, CutSection cutSection) {
        
        this.job = job;
        this.cutSection = cutSection;
        
        this.changed = changed;
        
        this.colorMap = new JobPartColorMap(job);
        this.effect = new JobPartEffect(job, changed);
        this.color = new JobPartColor(job, changed);
        this.fisheye = new JobPartFisheye(job, changed);
        this.rotateCrop = new JobPartRotate(job, changed, this.cutSection != null);
        this.noise = new JobPartNoise(job, changed);
        this.shake = new JobPartShake(job, changed);
        this.sharpen = new JobPartSharpen(job, changed);
        this.flicker = new JobPartFlicker(job, changed);
        this.watermark = new JobPartWatermark(job, changed);
        this.speed = new JobPartSpeed(job);
        this.maskedOverlay = new JobPartMaskedOverlay(job, this.cutSection != null);
        this.text = new JobPartText(job, changed);
        this.roundedCorners = new JobPartRoundedCorners(job, changed);
        this.tiltShift = new JobPartTiltShift(job, changed);
        
        // Has to run after every field is assigned, because the array holds the field values at
        // the moment it is built; called earlier, it would hold nulls.
        this.allParts = this.createParts();
        
    }
    
    /**
     * Takes ready-made parts as they are, so changed stays false here.
     */
    public JobParts(Job job, JobPartColorMap colorMap, JobPartColor color, JobPartEffect effect,
            JobPartFisheye fisheye, JobPartFlicker flicker, JobPartNoise noise, JobPartRotate rotateCrop,
            JobPartShake shake, JobPartSharpen sharpen, JobPartSpeed speed, JobPartText text,
            JobPartMaskedOverlay maskedOverlay, JobPartRoundedCorners roundedCorners,
            JobPartTiltShift tiltShift, JobPartWatermark watermark, CutSection cutSection) {
        
        this.cutSection = cutSection;
        this.job = job;
        
        this.colorMap = colorMap;
        this.color = color;
        this.flicker = flicker;
        this.fisheye = fisheye;
        this.rotateCrop = rotateCrop;
        this.noise = noise;
        this.shake = shake;
        this.sharpen = sharpen;
        this.effect = effect;
        this.speed = speed;
        this.text = text;
        this.maskedOverlay = maskedOverlay;
        this.roundedCorners = roundedCorners;
        this.tiltShift = tiltShift;
        this.watermark = watermark;
        
        this.allParts = this.createParts();
        
    }
    
    /**
     * Shares the same part objects as the source, so a change to a part through either instance
     * shows in both; only the allParts array is new.
     */
    public JobParts(JobParts jobParts) {
        
        this.cutSection = jobParts.cutSection;
        this.job = jobParts.job;
        
        this.colorMap = jobParts.getColorMap();
        this.color = jobParts.getColor();
        this.flicker = jobParts.getFlicker();
        this.fisheye = jobParts.getFisheye();
        this.rotateCrop = jobParts.getRotateCrop();
        this.noise = jobParts.getNoise();
        this.shake = jobParts.getShake();
        this.sharpen = jobParts.getSharpen();
        this.effect = jobParts.getEffect();
        this.speed = jobParts.getSpeed();
        this.text = jobParts.getText();
        this.tiltShift = jobParts.getTiltShift();
        this.maskedOverlay = jobParts.getMaskedOverlay();
        this.roundedCorners = jobParts.getRoundedCorners();
        this.watermark = jobParts.getWatermark();
        
        this.allParts = this.createParts();
        
    }
    
    /**
     * Disables every part, then reports the stored changed flag, not true, to the job.
     */
    public void disableAll() {
        
        for (JobPart part : allParts)
            part.setEnabled(false);
        
        job.changed(this.changed);
        
    }
    
    public JobPartColor getColor() {
        
        return this.color;
        
    }
    
    public JobPartColorMap getColorMap() {
        
        return this.colorMap;
        
    }
    
    public JobPartEffect getEffect() {
        
        return this.effect;
        
    }
    
    /**
     * Adds each part's filters in allParts order. A noise part is skipped only when the input is
     * not an image, this is not a preview, and noise is multi-frame. For example, exporting a
     * video with multi-frame noise leaves noise out here and getQueueFilters supplies it instead,
     * while a preview of the same video still includes it.
     */
    public List<FilterBase> getFilters(boolean preView, Size sizeNew) {
        
        List<FilterBase> filters = new ArrayList<FilterBase>();
        
        for (JobPart part : allParts)
            if (!(part instanceof JobPartNoise) ||
                    job.getInputFile().isImage() ||
                    preView ||
                    !((JobPartNoise)part).isMultiFrames())
                filters.addAll(part.getFilters(preView, sizeNew));

        return filters;
        
    }
    
    public JobPartFisheye getFisheye() {
        
        return this.fisheye;
        
    }
    
    public JobPartFlicker getFlicker() {
        
        return this.flicker;
        
    }
    
    public Job getJob() {
        
        return this.job;
        
    }
    
    private JobPart[] createParts() {
        
        // This order sets the order of the filters in getFilters and the order in which
        // disableAll, needsAnalysis and reset visit the parts.
        JobPart[] parts = { colorMap, flicker, maskedOverlay, noise, sharpen, shake,
                fisheye, tiltShift, rotateCrop, color, effect, speed, watermark, text, roundedCorners };
        
        return parts;
        
    }
    
    public JobPartMaskedOverlay getMaskedOverlay() {
        
        return this.maskedOverlay;
        
    }
    
    public JobPartNoise getNoise() {
        
        return this.noise;
        
    }
    
    /**
     * Worked example: with an output width of 1920 and an original width of 3840, a shake adjusted
     * width of 3600 gives 2 * 3840 / 3600 ≈ 2.133. A rotate adjusted width of 3200 gives 3840 /
     * 3200 = 1.2. The result is 1920 * 1.2 * 2.133 ≈ 4915. A disabled part keeps its factor at 1.
     */
    public double getOptimumInputWidth() {
        
        double originalWidth = job.getOriginalSize().width;
        double optimumWidth;
        double shakeFactor;
        double rotateFactor;
        
        // Any exception while reading the output settings or an adjusted size makes the method
        // return the original width unscaled.
        try {
            
            optimumWidth = job.getOutputSettings().getOutWidth();
            shakeFactor = 1d;
            rotateFactor = 1d;
            
            if (shake.isEnabled())
                shakeFactor = 2d * (originalWidth / shake.getAdjustedSize().width);
            
            if (rotateCrop.isEnabled())
                rotateFactor = originalWidth / rotateCrop.getAdjustedSize().width;
            
        } catch (Exception e) {
            
            return originalWidth;
            
        }
        
        return optimumWidth * rotateFactor * shakeFactor;
        
    }
    
    /**
     * Returns an empty list for image input. Otherwise the multi-frame noise processor comes
     * before the flicker processor. Each is built with null as its first argument.
     */
    public List<QueueProcessor> getQueueFilters() {
        
        List<QueueProcessor> queueFilters = new ArrayList<>();
        
        if (!job.getInputFile().isImage()) {
            
            if (noise.isEnabled() && noise.isMultiFrames()) {
                double strength = noise.getStrength();
                queueFilters.add(new FilterNoiseMultiFrames(null, strength, noise.getDenoiseDevice()));
            }
            
            if (flicker.isEnabled())
                queueFilters.add(new FilterFlickerMultiFramesAsync(null));
            
        }
        
        return queueFilters;
        
    }
    
    public JobPartRotate getRotateCrop() {
        
        return this.rotateCrop;
        
    }
    
    public JobPartRoundedCorners getRoundedCorners() {
        
        return this.roundedCorners;
        
    }
    
    public JobPartShake getShake() {
        
        return this.shake;
        
    }
    
    public JobPartSharpen getSharpen() {
        
        return this.sharpen;
        
    }
    
    public JobPartSpeed getSpeed() {
        
        return this.speed;
        
    }
    
    public JobPartText getText() {
        
        return this.text;
        
    }
    
    public JobPartTiltShift getTiltShift() {
        
        return this.tiltShift;
        
    }
    
    public JobPartWatermark getWatermark() {
        
        return this.watermark;
        
    }
    
    /**
     * Returns true exactly when getQueueFilters would return a non-empty list, because both use
     * the same image, flicker and noise conditions.
     */
    public boolean hasQueueFilters() {
        
        if (job.getInputFile().isImage())
            return false;
        
        return flicker.isEnabled() ||
                (noise.isEnabled() && noise.isMultiFrames());
        
    }
    
    /**
     * Stops at the first enabled part that needs analysis. Disabled parts are ignored even if they
     * would need analysis.
     */
    public boolean needsAnalysis() {
        
        for (JobPart part : allParts)
            if (part.isEnabled() && part.needsAnalysis())
                return true;
        
        return false;
        
    }
    
    /**
     * Always marks the job as changed with true, unlike disableAll, which passes the stored flag.
     */
    public void reset() {
        
        for (JobPart part : allParts)
            part.reset();
        
        job.changed(true);
        
    }
    
    /**
     * Only this reference is replaced; the parts built from the earlier job are not touched by
     * this call.
     */
    public void setJob(Job job) {
        
        this.job = job;
        
    }
    
}
