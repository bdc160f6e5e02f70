package org.op.video.filter;

import org.op.opencv.CvTools;
import org.op.opencv.effects.CvImageAdjustments;
import org.op.tools.app.JavaApplication;
import org.op.video.analyzer.MinMax;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartColor;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

/**
 * Colour and contrast: levels (or auto levels from the analysed histogram), exposure, shadow and
 * highlight recovery, black and white point, saturation, temperature and tint, split toning and
 * vignette, in that order.
 */
public class FilterColorContrast extends FilterBase {

    private static final String computingTimeLabel = JavaApplication.getLabel("ctcolor");

    public FilterColorContrast(JobPart jobPart) {
        super(jobPart);
    }

    @Override
    public String getComputingTimeProcess() {
        return computingTimeLabel;
    }

    @Override
    public void process(Image2Process image) {
        JobPartColor p = image.getJobParts().getColor();
        Mat m = image.getMat();
        if (!p.isEnabled() || CvTools.isEmpty(m)) {
            return;
        }

        double low = p.getLevelsLow();
        double mid = p.getLevelsMid();
        double high = p.getLevelsHigh();
        // auto levels asked for before the analysis ran: take them from the analysis (videos) or
        // from this picture (photos), unless levels were set by hand
        if (p.isAutoLevelsRequested() && !p.hasLevelsAdjustment()) {
            MinMax mm = image.getJob().getAnalysisData().getHistogramMinMax();
            // Only photos fall back to their own histogram; a video without analysis data keeps
            // the levels as set.
            if (mm == null && image.getJob().getInputFile().isImage()) {
                mm = MinMax.fromHistogram(MinMax.histogram(m));
            }
            if (mm != null) {
                low = mm.min;
                mid = mm.mid;
                high = mm.max;
            }
        }

        final double lo = low;
        // The floor of 1e-3 keeps a collapsed range (high <= low) from dividing by zero or
        // flipping the curve.
        final double range = Math.max(1e-3, high - low);
        // gamma that maps mid to 0.5
        final double midRel = Math.min(0.99, Math.max(0.01, (mid - low) / range));
        // midRel is clamped to 0.01..0.99 so both logs are finite and non-zero; e.g. midRel 0.25
        // gives gamma 0.5, since 0.25^0.5 = 0.5.
        final double gamma = Math.log(0.5) / Math.log(midRel);
        // Exposure is in stops: +1 doubles the values and -1 halves them.
        final double gain = Math.pow(2, p.getExposure());
        final double sh = p.getShadowRecovery() / 100.0;
        final double hl = p.getHighlightRecovery() / 100.0;
        final double black = p.getBlackPoint() / 255.0;
        final double white = p.getWhitePoint() / 255.0;
        // The curve takes and gives 0..1. Shadow recovery adds most at v = 1/3, where v(1-v)^2
        // peaks. Highlight recovery takes most at v = 2/3, where v^2(1-v) peaks. Both leave 0 and
        // 1 unchanged.
        CvImageAdjustments.applyCurve(m, v -> {
            v = Math.max(0, Math.min(1, (v - lo) / range));
            v = Math.pow(v, gamma) * gain;
            v = Math.min(1, v);
            v = v + sh * v * (1 - v) * (1 - v) * 1.2;
            v = v - hl * v * v * (1 - v) * 1.2;
            // The result is stretched into black..white; e.g. a black point of 16 maps 0 to
            // 16/255.
            return black + v * (white - black);
        });

        // Neutral saturation, temperature and tint are skipped.
        if (p.getSaturation() != 1.0) {
            CvImageAdjustments.saturation(m, p.getSaturation());
        }
        if (p.getTemp() != 0 || p.getTint() != 0) {
            CvImageAdjustments.temperature(m, p.getTemp(), p.getTint());
        }
        CvImageAdjustments.splitToning(m, p.getShadowColor(), p.getShadowColorStrength(), p.getHighlightColor(), p.getHighlightColorStrength());
        CvImageAdjustments.vignette(m, p.getVignette());
    }
}
