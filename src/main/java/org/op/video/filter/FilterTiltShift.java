package org.op.video.filter;

import org.op.opencv.CvTools;
import org.op.opencv.effects.ImageBlending;
import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartTiltShift;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Miniature look: a sharp band through (x, y) turned by alpha degrees, blurred outside. The
 * picture is sharp up to half the band size from the centre line and fully blurred from the band
 * size on (the handles of the on-screen control). High quality blurs at full resolution, else a
 * quarter-size copy is blurred and scaled back.
 */
public class FilterTiltShift extends FilterBase {

    private static final String computingTimeLabel = JavaApplication.getLabel("cttiltshift");

    public FilterTiltShift(JobPart jobPart) {
        super(jobPart);
    }

    @Override
    public String getComputingTimeProcess() {
        return computingTimeLabel;
    }

    @Override
    public void process(Image2Process image) {
        JobPartTiltShift part = image.getJobParts().getTiltShift();
        Mat m = image.getMat();
        if (!part.isEnabled() || CvTools.isEmpty(m) || part.getStrength() <= 0) {
            return;
        }
        int w = m.width();
        int h = m.height();
        // strength 0..100: at 100 the blur radius (sigma) is a thirtieth of the frame height
        double sigma = Math.max(0.5, part.getStrength() / 100.0 * h / 30.0);

        Mat blurred;
        if (part.isHiQuality()) {
            blurred = CvTools.createMat();
            Imgproc.GaussianBlur(m, blurred, new Size(0, 0), sigma);
        } else {
            // A quarter-size copy with a quarter of the sigma blurs about the same area over a
            // sixteenth of the pixels. The max(1) keeps tiny frames at least one pixel wide.
            Mat small = CvTools.resize(m, new Size(Math.max(1, w / 4), Math.max(1, h / 4)));
            Imgproc.GaussianBlur(small, small, new Size(0, 0), Math.max(0.5, sigma / 4));
            blurred = CvTools.resize(small, m.size());
            CvTools.release(small);
        }

        // weight of the blurred picture: 0 inside the band, rising to 1 at the band size
        double a = Math.toRadians(part.getAlpha());
        double sin = Math.sin(a);
        double cos = Math.cos(a);
        double cx = part.getX() * w;
        double cy = part.getY() * h;
        // At least 1 pixel, so full - sharp is never below 0.5 and the division below stays
        // finite.
        double full = Math.max(1, part.getSize() * h);
        double sharp = full / 2;
        float[] mask = new float[w * h];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                // Distance of the pixel from the centre line through (cx, cy); alpha 0 gives a
                // horizontal band with d = |r - cy|.
                double d = Math.abs(-(c - cx) * sin + (r - cy) * cos);
                // E.g. size 0.2 on 1000 lines: sharp within 100 px, half blurred at 150 px and
                // fully blurred from 200 px.
                mask[r * w + c] = (float) Math.max(0, Math.min(1, (d - sharp) / (full - sharp)));
            }
        }
        // The mask gives the per-pixel weight of the blurred picture over m.
        new ImageBlending().normal(m, null, blurred, 1f, mask);
        CvTools.release(blurred);
    }
}
