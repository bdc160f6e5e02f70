package org.op.video.filter;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.opencv.JMat;
import org.op.opencv.effects.ImageBlending;
import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartWatermark;
import org.op.video.processor.Image2Process;
import org.op.video.storedimages.StoredImage;
import org.op.video.storedimages.StoredImageLibrary;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;

/**
 * Puts the chosen stored image onto the frame: its width is the part's size times the frame
 * width, it is placed by the part's alignment with a margin of 4% of the frame height, and blended
 * with its own transparency times the part's alpha.
 */
public class FilterWatermark extends FilterBase {

    private static final String computingTimeLabel = JavaApplication.getLabel("ctwatermark");

    /**
     * -1 so the first call loads.
     */
    private int loadedId = -1;
    private JMat watermark = null;

    public FilterWatermark(JobPart jobPart) {
        super(jobPart);
    }

    @Override
    public String getComputingTimeProcess() {
        return computingTimeLabel;
    }

    /**
     * The watermark as BGRA, loaded once per id; null when the id names no image.
     */
    private synchronized JMat getWatermark(int id) {
        if (id != loadedId) {
            // The previous image is released before loading. A missing image is remembered as null
            // too, so it is not looked up again every frame.
            CvTools.release(watermark);
            watermark = null;
            loadedId = id;
            StoredImage img = StoredImageLibrary.getInstance().getImage(id);
            if (img != null) {
                watermark = CvTools.loadImageBgra(img.getFile().getAbsolutePath());
            }
        }
        return watermark;
    }

    @Override
    public void process(Image2Process image) {
        JobPartWatermark part = image.getJobParts().getWatermark();
        Mat frame = image.getMat();
        if (!part.isEnabled() || CvTools.isEmpty(frame) || part.getSize() <= 0) {
            return;
        }
        JMat wm = getWatermark(part.getWatermarkId());
        if (CvTools.isEmpty(wm)) {
            return;
        }
        // At least 1 pixel and at most the frame width. The height follows the image's aspect;
        // e.g. size 0.2 on 1920 gives 384, and a 400 x 100 image then gives 96.
        int w = (int) Math.max(1, Math.min(frame.width(), Math.round(part.getSize() * frame.width())));
        int h = (int) Math.max(1, Math.min(frame.height(), Math.round((double) w * wm.height() / wm.width())));
        Mat scaled = CvTools.resize(wm, new Size(w, h));

        int margin = (int) (frame.height() * 0.04);
        // hAlign 0 is left, 2 is right, anything else is centred. vAlign 3 is top, 4 is bottom,
        // anything else is centred.
        int x = part.gethAlign() == 0 ? margin : part.gethAlign() == 2 ? frame.width() - margin - w : (frame.width() - w) / 2;
        int y = part.getvAlign() == 3 ? margin : part.getvAlign() == 4 ? frame.height() - margin - h : (frame.height() - h) / 2;
        // Clamped so the rect stays inside the frame, which submat requires.
        x = Math.max(0, Math.min(frame.width() - w, x));
        y = Math.max(0, Math.min(frame.height() - h, y));

        List<Mat> chs = new ArrayList<>();
        Core.split(scaled, chs);
        // Channel 3 of the BGRA image, its alpha, becomes the blend mask.
        float[] mask = new MaskMaker().getMask(chs.get(3));
        CvTools.release(chs);
        // The submat shares the frame's pixels, so blending into it changes the frame.
        Mat roi = frame.submat(new Rect(x, y, w, h));
        // The part's alpha is clamped to 0..1.
        new ImageBlending().normal(roi, null, scaled, (float) Math.max(0, Math.min(1, part.getAlpha())), mask);
        CvTools.release(scaled);
    }
}
