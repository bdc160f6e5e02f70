package org.op.video.filter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.tools.threading.pipeline.QueueProcessor;
import org.op.video.job.jobparts.JobPartFlicker;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

/**
 * Pipeline stage that evens out flicker: each frame's brightness is scaled to the mean brightness
 * of its neighbours (the flicker part's window of frames on each side). Neighbours whose
 * brightness differs by more than the part's threshold are taken as another scene and left out.
 * A frame is held until the frames after it have arrived, then handed on in order.
 */
public class FilterFlickerMultiFramesAsync extends QueueProcessor {

    /** frames waiting for their later neighbours */
    private final ArrayDeque<Image2Process> waiting = new ArrayDeque<>();
    /** brightness of the frames seen, from the oldest neighbour still needed on */
    private final List<Double> brightness = new ArrayList<>();
    /** position in brightness of the first waiting frame */
    private int firstWaiting = 0;

    public FilterFlickerMultiFramesAsync(final OrderedQueue outQueue) {
        super(outQueue);
    }

    private static double getBrightness(Mat m) {
        Scalar s = Core.mean(m);
        // BT.601 luma weights in OpenCV's BGR order: blue 0.114, green 0.587, red 0.299.
        return m.channels() >= 3 ? 0.114 * s.val[0] + 0.587 * s.val[1] + 0.299 * s.val[2] : s.val[0];
    }

    /**
     * Corrects and hands on the first waiting frame.
     */
    private void emitFirst() {
        Image2Process image = waiting.poll();
        JobPartFlicker part = image.getJobParts().getFlicker();
        // A window under 1 is taken as 1.
        int window = Math.max(1, part.getWindow());
        double b = brightness.get(firstWaiting);
        // A black or empty frame (brightness 0) is passed on unchanged, which also keeps the ratio
        // below from dividing by zero.
        if (part.isEnabled() && b > 0 && !CvTools.isEmpty(image.getMat())) {
            double sum = 0;
            int cnt = 0;
            // Neighbours on both sides, clipped to the values held. With a threshold of 0 or more
            // the frame counts itself, so cnt is at least 1.
            for (int j = Math.max(0, firstWaiting - window); j <= Math.min(brightness.size() - 1, firstWaiting + window); j++) {
                if (Math.abs(brightness.get(j) - b) <= part.getThreshold()) {
                    sum += brightness.get(j);
                    cnt++;
                }
            }
            // Clamped to 0.5..2; e.g. brightness 100 among neighbours averaging 120 gives 1.2.
            double gain = Math.max(0.5, Math.min(2.0, sum / cnt / b));
            if (Math.abs(gain - 1) > 0.001) {
                Mat m = image.getMat();
                // The alpha of a 4-channel frame keeps factor 1.
                Scalar g = m.channels() == 4 ? new Scalar(gain, gain, gain, 1) : Scalar.all(gain);
                Core.multiply(m, g, m);
            }
        }
        firstWaiting++;
        // keep only the brightness values later frames still use as neighbours
        int drop = firstWaiting - window;
        // E.g. with window 2, after the fifth frame firstWaiting is 5, so values 0..2 are dropped
        // and the index becomes 2.
        if (drop > 0) {
            brightness.subList(0, drop).clear();
            firstWaiting -= drop;
        }
        addToOutQueue(image);
    }

    @Override
    protected void finishProcessing() {
        // The last frames go out with only the later neighbours that exist.
        while (!waiting.isEmpty()) {
            emitFirst();
        }
    }

    @Override
    protected int getNrOfThreads() {
        // One thread: the waiting queue and the brightness list are unsynchronised, and frames are
        // handled one at a time.
        return 1;
    }

    @Override
    protected String getThreadPoolName() {
        return this.getClass().getName();
    }

    @Override
    protected Throwable process(QueueElement element) {
        final Image2Process image = (Image2Process) element;
        brightness.add(CvTools.isEmpty(image.getMat()) ? 0 : getBrightness(image.getMat()));
        waiting.add(image);
        int window = Math.max(1, image.getJobParts().getFlicker().getWindow());
        // A frame goes out once window later frames have arrived, so all its right-hand neighbours
        // are known.
        while (waiting.size() > window) {
            emitFirst();
        }
        return null;
    }
}
