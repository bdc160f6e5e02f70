package org.op.video.filter;

import org.op.video.processor.Image2Process;

/**
 * Denoises the frame of an Image2Process. An async denoiser hands each frame on by itself.
 */
public abstract class FilterDenoise {

    protected double strength;

    public FilterDenoise(double strength) {
        this.strength = strength;
    }

    public abstract void denoise(Image2Process image);

    /**
     * When true, the caller must not hand the frame on itself.
     */
    public abstract boolean isAsync();

    public void setStrength(double strength) {
        this.strength = strength;
    }
}
