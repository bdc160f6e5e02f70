/*
 * Composites each frame with an overlay image through a per-pixel float mask from the
 * masked-overlay job part. The job part holds a resize cache keyed by frame size. createDataCopies
 * fills the resized overlay and mask for a size once, under this filter's lock. process then
 * blends the frame into a clone of the cached overlay and makes that clone the new frame.
 */
package org.op.video.filter;

import org.op.opencv.CvTools;
import org.op.opencv.JMat;
import org.op.opencv.effects.ImageBlending;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartMaskedOverlay;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class FilterMaskedOverlay extends FilterBase {
    
    private final JobPartMaskedOverlay maskedPart;
    
    public FilterMaskedOverlay(JobPart jobPart) {
        super (jobPart);
        this.maskedPart = (JobPartMaskedOverlay)jobPart;
    }
    
    protected synchronized void createDataCopies(Image2Process image, Size newSize) {
        
        // Nothing is rebuilt once both entries exist for this size. process passes the frame's own
        // size, so the entries read below at imageSize are the same ones.
        if (this.maskedPart.getResizeCache(newSize).getResizedOverlay() == null ||
            this.maskedPart.getResizeCache(newSize).getResizedMask() == null) {

            // resize overlay to current image size - and cache the result
            Size imageSize = image.getMat().size();

            if (this.maskedPart.getResizeCache(imageSize).getResizedOverlay() == null) {
                Mat overlayResized = CvTools.resize(maskedPart.getOverlay(), imageSize);
                this.maskedPart.getResizeCache(imageSize).setResizedOverlay(overlayResized);
            }

            // resize mask to match image size and cache it
            float[] overlayMask = 
                    this.maskedPart.getResizeCache(imageSize).getResizedMask() != null ? 
                    this.maskedPart.getResizeCache(imageSize).getResizedMask() : this.maskedPart.getMask();

            Size originalSize = this.maskedPart.getJob().getOriginalSize();
            
            JMat maskMat;
            // A mask whose length is the original width times height is read at the original size.
            // Any other length is read at the original size fitted by CvTools.fitIn within
            // MAX_MASK_SIZE on both sides.
            if (overlayMask.length == originalSize.width * originalSize.height) {
                maskMat = CvTools.getMask(overlayMask, originalSize);
            } else {
                maskMat = CvTools.getMask(overlayMask, CvTools.fitIn(originalSize.width, originalSize.height, JobPartMaskedOverlay.MAX_MASK_SIZE, JobPartMaskedOverlay.MAX_MASK_SIZE));
            }
            
            // The mask Mat is scaled to the frame size and flattened, and both native Mats are
            // released because only the float array is cached.
            Mat maskResized = CvTools.resize(maskMat, imageSize);
            overlayMask = CvTools.getArr(maskResized);
            CvTools.release(maskMat);
            CvTools.release(maskResized);
            this.maskedPart.getResizeCache(imageSize).setResizedMask(overlayMask);
        } 
    }
    
    @Override
    public String getComputingTimeProcess() {
        return "Mask Overlay";
    }
    
    @Override
    public void process(Image2Process image) {
        
        if (!this.maskedPart.isEnabled() || !this.maskedPart.hasValidData()) {
            return;
        }
        
        Mat mat = image.getMat();
        final Size sz = mat.size();
        // Must run before the cache reads below, which would otherwise find no overlay or mask for
        // a frame size not seen before.
        createDataCopies(image, sz);
        // The cached overlay is cloned below, so the blend is written into the copy that becomes
        // the frame, and the cached overlay stays intact for later frames of this size.
        ImageBlending ib = new ImageBlending();
        //overlay resized to match the image, mask same size as overlay
        Mat overlay =  this.maskedPart.getResizeCache(sz).getResizedOverlay().clone();

        //blend the image over the overlay using the mask
        ib.normal(overlay, null, mat, 1.0f, this.maskedPart.getResizeCache(sz).getResizedMask());
        image.setMat(overlay);
    }
}
