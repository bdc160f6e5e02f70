/*
 * Applies the rotate/crop job part to a frame in a fixed order: optional horizontal and vertical
 * flips, rotation, a user crop given in fractions of the frame, and a final size correction.
 * Angles of 90, 180/-180 and 270/-90 use transpose-and-flip quarter turns, and padToSize
 * letterboxes quarter-turned video frames back into the pre-rotation dimensions. Other angles go
 * through an affine warp and a crop rectangle from calcRect. fixSize then resizes the result to
 * the job part's adjusted size when it is off by a small amount.
 */
package org.op.video.filter;

import java.awt.Rectangle;

import org.op.opencv.CvTools;
import org.op.opencv.JMat;
import org.op.opencv.track.Trans2D;
import org.op.tools.app.JavaApplication;
import org.op.tools.general.RandomError;
import org.op.tools.numbers.MathTools;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class FilterRotate extends FilterTrans2D {

    private static final String computingTimeLabel = JavaApplication
            .getLabel("ctrotate");

    /**
     * Flip codes for Core.flip: 1 mirrors around the vertical axis, 0 around the horizontal axis.
     */
    public static final int FLIP_H = 1;
    public static final int FLIP_V = 0;

    private boolean cropEnabled = true;

    public FilterRotate(JobPart jobPart) {
        super(jobPart);
    }

    /**
     * Resizes the frame to the job part's adjusted size only when a dimension is slightly off; a
     * null part leaves the frame alone.
     */
    public void fixSize(final Image2Process imageCxt) {

        JobPartRotate rotatePart = imageCxt.getJobParts().getRotateCrop();
        if (rotatePart == null) {
            return;
        }

        Size sizeAdjusted = rotatePart.getAdjustedSize();

        int diffWidth = Math.abs(imageCxt.getMat().width() - (int) sizeAdjusted.width);
        int diffHeight = Math.abs(imageCxt.getMat().height() - (int) sizeAdjusted.height);
        // Returns unless a dimension differs by at least one pixel but less than 2 percent.
        // Example: an adjusted width of 1920 gives a threshold of 38, so a 1900-wide frame (diff
        // 20) is resized, while an 1800-wide one (diff 120) is left as it is unless its height
        // triggers.
        if ((diffWidth <= 0 || diffWidth >= (int)(0.02D * sizeAdjusted.width))
                && (diffHeight <= 0 || diffHeight >= (int)(0.02D * sizeAdjusted.height))) {
            return;
        }
        // -> fix Size issue by resizing to resultWidth x resultHeight
        imageCxt.setMat(CvTools.resize(imageCxt.getMat(), sizeAdjusted));
    }

    @Override
    public String getComputingTimeProcess() {
        return computingTimeLabel;
    }

    @Override
    public void process(final Image2Process imageCxt) {

        if (!imageCxt.getJobParts().getRotateCrop().isEnabled() || CvTools.isEmpty(imageCxt.getMat())) {
            return;
        }

        RandomError.exception();
        Image2Process image = (Image2Process)RandomError.makeNull(imageCxt);

        // Flip if requested
        if (image.getJobParts().getRotateCrop().isFlipH()) {
            Core.flip(image.getMat(), image.getMat(), FLIP_H);
        }

        if (image.getJobParts().getRotateCrop().isFlipV()) {
            Core.flip(image.getMat(), image.getMat(), FLIP_V);
        }

        // wasSpec marks the quarter-turn angles so the general warp below is skipped for them.
        boolean wasSpec = false;
        // Input file dimensions
        final double preserveWidth = image.getMat().size().width;
        final double preserveHeight = image.getMat().size().height;

        final double angle = image.getJobParts().getRotateCrop().getAngle();

        // 90 is one clockwise quarter turn plus padding; 270 or -90 is two turns in rotate180 plus
        // the third in padToSize. The size taken after flipping but before turning is passed so
        // padToSize can fit the turned frame back into it.
        if (MathTools.equals(angle, 90)) {
            wasSpec = true;
            padToSize(image, preserveWidth, preserveHeight);
        } else if (MathTools.equals(angle, 180)
                || MathTools.equals(angle, -180)) {
            wasSpec = true;
            rotate180(image);
        } else if (MathTools.equals(angle, 270) || MathTools.equals(angle, -90)) {
            wasSpec = true;
            rotate180(image);
            padToSize(image, preserveWidth, preserveHeight);
        }

        if (!wasSpec) {
            // Negated because getRotationMatrix2D turns counter-clockwise for positive angles, so
            // a positive job angle turns clockwise like rotate90. No warp is done below 0.01
            // degrees.
            final double angleCorr = -image.getJobParts().getRotateCrop().getAngle();
            if (Math.abs(angleCorr) > 0.01D) {
                Size sz = image.getMat().size();
                final double height = sz.height;
                final double width = sz.width;
                
                final Mat rot = Imgproc.getRotationMatrix2D(new Point(width / 2,height / 2),angleCorr, 1d);
                final JMat rotatedBasic = CvTools.createMat();
                // The rotation keeps the content centred at (width/2, height/2) on a canvas twice
                // as wide and high. The crop from calcRect, with the angle converted to radians
                // (30 degrees gives about 0.524), is cut around its centre with getRectSubPix.
                Size dSize = new Size(width * 2D, height * 2D);
                Imgproc.warpAffine(image.getMat(), rotatedBasic, rot, dSize, Imgproc.INTER_CUBIC);
                final Rectangle cropZone = calcRect(width, height,new Trans2D(0, 0, (angleCorr / 180D) * Math.PI), true);
                final JMat cropped = CvTools.createMat();
                CvTools.getRectSubPix(rotatedBasic,new Size(cropZone.width, cropZone.height), new Point(cropZone.x + cropZone.width / 2,cropZone.y + cropZone.height / 2), cropped);
                image.setMat(cropped);
                CvTools.release(rotatedBasic);
            }
        }

        if (cropEnabled) {
            // Do the user specified Crop
            final Rectangle4d crp = image.getJobParts().getRotateCrop().getCropRect();

            try {
                final Mat imageMat = image.getMat();
                final int imgWidth = imageMat.width();
                final int imgHeight = imageMat.height();

                // Crop fields are fractions of the current frame: (0.1, 0.1, 0.8, 0.8) on
                // 1920x1080 gives x 192, y 108, width 1536 and height 864.
                Rectangle rect = new Rectangle((int) (crp.x * imgWidth), (int) (crp.y * imgHeight),
                        (int) (crp.w * imgWidth), (int) (crp.h * imgHeight));

                if (rect.x != 0 || rect.y != 0 || rect.width != imgWidth || rect.height != imgHeight) {
                    final JMat cropped = CvTools.createMat();

                    int minWidth = 2;
                    // Width and height are kept between 2 and the frame size, then x and y are
                    // clamped so the rectangle stays inside. For example, x 1800 with width 300 on
                    // a 1920-wide frame becomes x 1620.
                    rect.width = MathTools.clamp(rect.width, minWidth, imgWidth);
                    rect.height = MathTools.clamp(rect.height, minWidth, imgHeight);

                    rect.x = MathTools.clamp(rect.x, 0, imgWidth - rect.width);
                    rect.y = MathTools.clamp(rect.y, 0, imgHeight - rect.height);

                    CvTools.getRectSubPix(imageMat, new Size(rect.width, rect.height), new Point(rect.x + rect.width / 2, rect.y + rect.height / 2), cropped);
                    image.setMat(cropped);
               }

            } catch (Exception e) {
                JavaApplication.log(e);
            }
        }

        // Eventually adjust frame size
        fixSize(image);
    }

    public void rotate180(final Image2Process imageSrcRotate) {
        rotate90(imageSrcRotate.getMat());
        rotate90(imageSrcRotate.getMat());
    }

    /**
     * Applies one quarter turn. Only for video inputs in non-vertical jobs does it then scale the
     * turned frame to the target aspect ratio and pad it with black to the target size.
     */
    private void padToSize(final Image2Process imageSrcRotate, double targetWidth, double targetHeight) {

        rotate90(imageSrcRotate.getMat());

        boolean notImageNorVertical = !imageSrcRotate.getJob().getInputFile().isImage() &&
                                    !imageSrcRotate.getJob().isVertical();

        if (notImageNorVertical) {
            // patch srcMat into wanted width and height
            Mat resized = imageSrcRotate.getMat();

            int height = resized.height();
            int width = resized.width();

            // Example: a 1920x1080 frame turns to 1080x1920. With a ratio of about 1.78 and a
            // height of 1920 above 1080, it is scaled to about 607x1080, and padX becomes 656 per
            // side.
            double aspectRatio = targetWidth / targetHeight;

            int padX = 0;
            int padY = 0;

            Mat resized2 = null;

            if (aspectRatio >= 1) {
                if (height > targetHeight) {
                    resized2 = CvTools.resize(resized, new Size(targetHeight / aspectRatio, targetHeight));
                    CvTools.release(resized);
                    resized = resized2;
                    padX = (int) Math.abs(resized.width() - targetWidth) / 2;
                } else {
                    resized2 = CvTools.resize(resized, new Size(targetWidth, targetHeight / aspectRatio));
                    CvTools.release(resized);
                    resized = resized2;
                    padY = (int) Math.abs(resized.height() - targetHeight) / 2;
                }
            } else {
                if (width > targetWidth) {
                    resized2 = CvTools.resize(resized, new Size(targetWidth, targetWidth * aspectRatio));
                    CvTools.release(resized);
                    resized = resized2;
                    padY = (int) Math.abs(resized.height() - targetHeight) / 2;
                } else {
                    resized2 = CvTools.resize(imageSrcRotate.getMat(), new Size(targetHeight * aspectRatio, targetHeight));
                    CvTools.release(resized);
                    resized = resized2;
                    padX = (int) Math.abs(resized.width() - targetWidth) / 2;
                }
            }

            JMat patchedTarget = CvTools.createMat((int) targetWidth, (int) targetHeight, resized.type());
            
            // Adds padY rows above and below and padX columns left and right, filled with zero.
            Core.copyMakeBorder(resized, patchedTarget, padY, padY, padX, padX, Core.BORDER_CONSTANT, new Scalar(0));
            CvTools.release(resized);
            imageSrcRotate.setMat(patchedTarget);
        }
    }

    /**
     * A transpose followed by a horizontal flip turns the Mat a quarter turn clockwise in place;
     * empty Mats are left alone.
     */
    public void rotate90(final Mat src) {
        if (src.width() > 0 && src.height() > 0) {
            Core.transpose(src, src);
            Core.flip(src, src, FLIP_H);
        }
    }

    /**
     * Turns only the user crop step on or off; flips, rotation and fixSize still run.
     */
    public void setCrop(final boolean enabled) {
        cropEnabled = enabled;
    }

}
