package org.op.video.filter;

import org.op.opencv.CvTools;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Converts between blend masks (row-major float weights, one per pixel, 0..1) and Mats.
 */
public class MaskMaker {

    /**
     * An 8-bit image gives its grey value / 255 (white 1, black 0); a float Mat gives its first
     * channel as it is.
     */
    public float[] getMask(Mat image) {
        Mat f = CvTools.createMat();
        if (image.depth() == CvType.CV_32F) {
            if (image.channels() == 1)
                image.copyTo(f);
            else
                Core.extractChannel(image, f, 0);
        } else {
            Mat grey = image;
            if (image.channels() > 1)
                grey = CvTools.convertColorMode(image, image.channels() == 4 ? Imgproc.COLOR_BGRA2GRAY : Imgproc.COLOR_BGR2GRAY);
            grey.convertTo(f, CvType.CV_32F, 1 / 255.0);
            // Only the converted copy is released, never the caller's Mat.
            if (grey != image)
                CvTools.release(grey);
        }
        // One value per pixel in row-major order, since f has a single channel here.
        float[] mask = new float[(int) f.total()];
        f.get(0, 0, mask);
        CvTools.release(f);
        return mask;
    }

    /**
     * A width x height CV_32FC1 Mat holding the mask.
     */
    public Mat getMask(float[] mask, int width, int height) {
        // mask must hold width * height values, row by row.
        Mat m = CvTools.createMat(new Size(width, height), CvType.CV_32FC1);
        m.put(0, 0, mask);
        return m;
    }
}
