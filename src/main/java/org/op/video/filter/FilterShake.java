/*
 * Stabilises video frames using a per-frame list of 2D transforms held by the shake job part.
 * setJobPart inverts each transform and combines it with a sensitivity-derived Trans2D. Through
 * computeSmoothedRect it then precomputes a crop rectangle per frame, averaged over a window of
 * smoothRadius neighbours, and the rectangle shared by all frames. process warps each frame by its
 * transform scaled to the frame's resolution, crops it to the adaptive or shared rectangle, and
 * returns a frame of the incoming size. setJobPart reads the job's original size, so process calls
 * setJob whenever the frame's job changes.
 */
package org.op.video.filter;

import java.awt.Rectangle;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.opencv.track.Trans2D;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartShake;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class FilterShake extends FilterTrans2D {

    /**
     * Per-frame transforms indexed by frame index, already inverted and combined with the
     * sensitivity scale; null when the part has no transform list.
     */
    private Trans2D[] transforms = null;
    /**
     * Per-frame smoothed crop rectangles in original-size pixels, rebuilt by computeSmoothedRect.
     */
    private Rectangle[] frameRects = null;
    /**
     * Intersection of all frame rectangles, used for every frame when adaptive crop is off.
     */
    private Rectangle smallestRect = null;
    private final boolean resizeBack;
    private int smoothRadius = 0;
    private Job job = null;
    private static final String computingTimeLabel = JavaApplication.getLabel("ctshake");
    private JobPartShake part = null;
    
    public FilterShake(boolean resize, JobPart jobPart) {
        super(jobPart);
        this.resizeBack = resize;
    }

    private Rectangle computeSmoothedRect(double width, double height, boolean onlyCut) {

        // The result starts as the whole frame at the origin and only shrinks through
        // intersection.
        Rectangle result = new Rectangle((int) width, (int) height);

        if (this.transforms == null) {
            return result;
        }

        this.frameRects = new Rectangle[transforms.length];
        if (this.frameRects.length <= 0) {
            return result;
        }

        // Calculate all frame rects and result Rect
        for (int i = 0; i < this.transforms.length; i++) {
            final Rectangle tmp = this.calcRect(width, height, this.transforms[i], true);

            if (!onlyCut) {
                result = result.intersection(tmp);
            } else {
                // With onlyCut, only frames in active cut sections shrink the result, but
                // frameRects is still rebuilt for every frame.
                if (job.getCutSections().isFrameInActiveCutSection(i)) {
                    result = result.intersection(tmp);
                }
            }
            frameRects[i] = tmp;
        }

        // Smooth them
        Rectangle smallestRect = ((Rectangle) frameRects[0].clone());

        final Rectangle[] smoothedRects = new Rectangle[frameRects.length];

        for (int i = 0; i < frameRects.length; i++) {
            smallestRect = smallestRect.intersection(frameRects[i]);

            Rectangle smoothFrameRect = frameRects[i];
            // Each rectangle is intersected with its neighbours within smoothRadius; with radius
            // 2, frame 0 uses frames 0 to 2 only.
            for (int j = i - smoothRadius; j <= i + smoothRadius; j++) {
                if (j >= 0 && j < frameRects.length) {
                    smoothFrameRect = smoothFrameRect.intersection(frameRects[j]);
                }
            }
            smoothedRects[i] = smoothFrameRect;
        }

        fixAspectRatio(width, height, smallestRect);

        for (int i = 0; i < smoothedRects.length; i++) {
            int xsum = 0, ysum = 0, wsum = 0, hsum = 0;
            double cnt = 0.0d;
            for (int j = i - smoothRadius; j <= i + smoothRadius; j++) {
                if (j >= 0 && j < smoothedRects.length) {
                    xsum = xsum + smoothedRects[j].x;
                    ysum = ysum + smoothedRects[j].y;
                    wsum = wsum + smoothedRects[j].width;
                    hsum = hsum + smoothedRects[j].height;
                    cnt++;
                }
            }

            // The means truncate: x values of 10, 12 and 15 give 37/3, which becomes 12.
            final int meanx = (int) (xsum / cnt);
            final int meany = (int) (ysum / cnt);
            final int meanw = (int) (wsum / cnt);
            final int meanh = (int) (hsum / cnt);

            final Rectangle smoothRect = new Rectangle(meanx, meany, meanw, meanh);

            frameRects[i] = fixAspectRatio(width, height, smoothRect);
        }

        return result;
    }

    @Override
    public String getComputingTimeProcess() {
        return computingTimeLabel;
    }

    public Rectangle getSmallestRect() {
        return smallestRect;
    }

    public Rectangle getSmallestRectInCutsections() {
        return computeSmoothedRect(job.getOriginalSize().width, job.getOriginalSize().height, true);
    }

    @Override
    public void process(final Image2Process image) {

        if (image.getJob() != this.job) {
            setJob(image.getJob());
        }

        if (!image.getJobParts().getShake().isEnabled() || CvTools.isEmpty(image.getMat())) {
            return;
        }

        setJobPart(image.getJobParts().getShake());

        Size imgSRCSize = image.getMat().size();

        int framePos = image.getFrameIndex();
        if (transforms != null && framePos >= 0 && framePos < transforms.length) {

            // Scales original-size geometry to this frame: a 960-wide frame of a 1920-wide
            // original gives 0.5, which halves the shifts and rectangles but not the angle.
            double scaleFactor = image.getMat().width() / image.getJob().getOriginalSize().width;

            // work on a copy so the cached frame rect is not scaled again on later calls
            Rectangle rectForStabil = new Rectangle(frameRects[framePos]);
            // Without adaptive crop, every frame uses the shared rectangle, so the crop does not
            // move.
            if (!image.getJobParts().getShake().isAdaptiveCrop())
                rectForStabil = new Rectangle(this.smallestRect);
            
            // The compound assignments cast back to int, which truncates.
            rectForStabil.x *= scaleFactor;
            rectForStabil.y *= scaleFactor;
            rectForStabil.width *= scaleFactor;
            rectForStabil.height *= scaleFactor;
            
            // warp image to do the stabilization transform
            final Mat imageMat = image.getMat();
            Mat warpedToStabil = CvTools.createMat();
            final Trans2D transform2d = transforms[framePos];
            Mat warpMat = new Trans2D(transform2d.getX() * scaleFactor, transform2d.getY() * scaleFactor, transform2d.getA()).getMat();

            try {
                // The output keeps the input size, and uncovered areas are filled black. On
                // failure the unwarped frame is used instead and still cropped.
                Imgproc.warpAffine(imageMat, warpedToStabil, warpMat, imageMat.size(), Imgproc.INTER_CUBIC, Core.BORDER_CONSTANT, new Scalar(0D, 0D, 0D));
            } catch (Exception ex) {
                JavaApplication.log(ex);
                warpedToStabil = CvTools.clone(imageMat);
            }
            
            if (rectForStabil != null) {
                // Crops only when the rectangle is smaller in both dimensions. submat is a view of
                // the warped Mat, which is replaced by a resized copy when resizeBack is set.
                if (rectForStabil.width < imageMat.width() && rectForStabil.height < imageMat.height()) {
                    try {
                        warpedToStabil = warpedToStabil.submat(rectForStabil.y, rectForStabil.y + rectForStabil.height, rectForStabil.x, rectForStabil.x + rectForStabil.width);
                        if (resizeBack) {
                            Mat resized = CvTools.resize(warpedToStabil, imageMat.size());
                            CvTools.release(warpedToStabil);
                            warpedToStabil = resized;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            CvTools.release(warpMat);
            image.setMat(warpedToStabil);
        }

        final Size imgDESTSize = image.getMat().size();
        // Makes the frame leave at the size it arrived, so without resizeBack the crop is scaled
        // up here.
        if (imgSRCSize.width != imgDESTSize.width || imgSRCSize.height != imgDESTSize.height) {
            image.setMat(CvTools.resize(image.getMat(), imgSRCSize));
        }
    }

    public void setJob(final Job job) {
        this.job = job;
        setJobPart(this.job.getJobParts().getShake()); 
    }

    /**
     * Synchronized because it rebuilds the arrays that process reads. Passing the same part
     * instance returns at once, so calling this for each frame costs only a reference check.
     */
    public synchronized void setJobPart(final JobPartShake part) {
        if (part == this.part) {
            return;
        }
        
        this.part = part;
        List<Trans2D> list = this.part.getTransList();
        this.transforms = null;
        if (list != null) {
            smoothRadius = this.part.getZoomSmoothRadius();

            double sensitivity = this.part.getSensitivity();
            // Example: sensitivity 0.05 on a 1920x1080 original gives a zoomScale of (96, 54,
            // 0.02).
            double angleSensitivity = sensitivity * 0.4D;
            this.transforms = list.toArray(new Trans2D[list.size()]);

            Trans2D zoomScale = new Trans2D(sensitivity * this.job.getOriginalSize().width, sensitivity * this.job.getOriginalSize().height, angleSensitivity);

            for (int i = 0; i < this.transforms.length; i++) {
                // Each transform is inverted and passed, together with zoomScale, to the
                // two-argument Trans2D constructor.
                final Trans2D invertedTrans = transforms[i].inv();
                this.transforms[i] = new Trans2D(invertedTrans, zoomScale);
            }
        }

        // Reads this.job, so a job must be set first; with no transforms the result is the whole
        // frame.
        smallestRect = computeSmoothedRect(this.job.getOriginalSize().width, this.job.getOriginalSize().height, false);       
    }
}
