/*
 * Runs OpenCV non-local means denoising on the frame of an Image2Process and swaps in the result
 * on the calling thread, since isAsync is false.
 */
package org.op.video.filter;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.opencv.photo.Photo;

/**
 * Non-local means denoising of one frame on the CPU; the filter strength h is three times the
 * part's strength. A 4-channel frame keeps its alpha.
 */
public class FilterDenoiseSingleCpu extends FilterDenoise {

    public FilterDenoiseSingleCpu(double strength) {
        super(strength);
    }

    @Override
    public void denoise(Image2Process image) {
        Mat m = image.getMat();
        if (CvTools.isEmpty(m) || strength <= 0) {
            return;
        }
        // For example, strength 4 gives h 12. The same h is used for both the luminance and the
        // colour filtering, with a template window of 7 and a search window of 21.
        float h = (float) (strength * 3);
        Mat out = CvTools.createMat();
        // A 3-channel frame is taken as BGR and a 1-channel frame as grey. Any other channel count
        // goes to the branch that treats it as BGRA.
        if (m.channels() == 3) {
            Photo.fastNlMeansDenoisingColored(m, out, h, h, 7, 21);
        } else if (m.channels() == 1) {
            Photo.fastNlMeansDenoising(m, out, h, 7, 21);
        } else {
            // Only the colour is denoised. The BGR copy is filtered in place and split, then the
            // untouched alpha from the source is appended and all four channels are merged into
            // out.
            Mat bgr = CvTools.convertColorMode(m, Imgproc.COLOR_BGRA2BGR);
            Photo.fastNlMeansDenoisingColored(bgr, bgr, h, h, 7, 21);
            List<Mat> chs = new ArrayList<>();
            Core.split(bgr, chs);
            Mat alpha = CvTools.createMat();
            Core.extractChannel(m, alpha, 3);
            chs.add(alpha);
            CvTools.mergeAndReleaseChannels(chs, out);
            CvTools.release(bgr);
        }
        image.setMat(out);
    }

    @Override
    public boolean isAsync() {
        return false;
    }
}
