package org.op.video.filter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.op.opencv.CvTools;
import org.op.opencv.JMat;
import org.op.opencv.effects.ImageBlending;
import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartRoundedCorners;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

/**
 * Paints corners of the given colour onto the frame through a rounded-rectangle mask. The mask is
 * cached for the last size and radius.
 */
public class FilterRoundedCorners extends FilterBase {

    private static final String computingTimeLabel = JavaApplication.getLabel("ctroundcorners");

    private float[] mask = null;
    private int cachedWidth = -1;
    private int cachedHeight = -1;
    private int cachedRadius = -1;

    public FilterRoundedCorners(JobPart jobPart) {
        super(jobPart);
    }

    /**
     * The radius is a fraction of the shorter side. Example: 0.1 on 1920x1080 gives 108 pixels.
     * Synchronized because the cached mask and keys are shared between threads; the mask for this
     * frame is returned from under the lock.
     */
    private synchronized float[] updateMask(Mat imageMat, JobPartRoundedCorners part) {
        int radius = (int) (part.getRadius() * Math.min(imageMat.width(), imageMat.height()));

        if (mask == null ||
                cachedHeight != imageMat.height() ||
                cachedWidth != imageMat.width() ||
                cachedRadius != radius) {

            // The mask is drawn with Java2D because fillRoundRect gives anti-aliased corners for
            // free; its arc sizes are diameters, so twice the radius. White outside the shape and
            // black inside tell MaskMaker which pixels get the colour.
            cachedRadius = radius;
            BufferedImage bImg = new BufferedImage(imageMat.width(), imageMat.height(), BufferedImage.TYPE_3BYTE_BGR);

            Graphics2D cg = (Graphics2D)bImg.getGraphics();
            cg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            cg.setColor(Color.white);
            cg.fillRect(0, 0, bImg.getWidth(), bImg.getHeight());
            cg.setColor(Color.black);
            cg.fillRoundRect(0, 0, bImg.getWidth(), bImg.getHeight(), 2 * radius, 2 * radius);

            JMat srcFirst = CvTools.getMat(bImg);
            MaskMaker maskMaker = new MaskMaker();
            mask = maskMaker.getMask(srcFirst);

            CvTools.release(srcFirst);

            // The size keys are stored only after the mask is built. If a build fails, the next
            // call tries again.
            cachedHeight = imageMat.height();
            cachedWidth = imageMat.width();
        }
        return mask;
    }

    @Override
    public String getComputingTimeProcess() {
        return computingTimeLabel;
    }

    @Override
    public void process(final Image2Process image) {
        JobPartRoundedCorners part = image.getJobParts().getRoundedCorners();

        if (!part.isEnabled() || CvTools.isEmpty(image.getMat())) {
            return;
        }

        // Radii that round to nothing are skipped so no mask is built at all.
        if (part.getRadius() < 0.001) {
            return;
        }

        final Mat imageMat = image.getMat();
        float[] frameMask = updateMask(imageMat, part);
        Color cornerColor = part.getColor();
        ImageBlending ib = new ImageBlending();
        ib.normal(imageMat, cornerColor, null, 1.0f, frameMask);
    }
}
