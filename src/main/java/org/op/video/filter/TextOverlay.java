/*
 * Draws a FormattedText onto video frames or a photo as a filter step. process first skips frames
 * that should not show the text. It then scales the font from the original frame height to the
 * current frame height and asks render for a transparent image of the text. That image is placed
 * by the text's alignment, and only the part lying inside the frame is blended in, using the
 * image's alpha as the mask. The text image is drawn anew for every processed frame; startFrame
 * and endFrame are the only state changed after construction.
 */
package org.op.video.filter;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.op.opencv.CvTools;
import org.op.opencv.JMat;
import org.op.opencv.effects.ImageBlending;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

/**
 * A text drawn onto the frames from startFrame to endFrame (both included; photos always show
 * it), placed by the text's alignment with a margin of 4% of the frame height.
 */
public class TextOverlay extends FilterBase {

    private static final String computingTimeLabel = JavaApplication.getLabel("cttext");

    /**
     * Supplies the original frame size that the font size refers to.
     */
    private final Job job;
    private final FormattedText text;
    private int startFrame;
    private int endFrame;

    public TextOverlay(Job job, FormattedText text, int startFrame, int endFrame) {
        super(null);
        this.job = job;
        this.text = text;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    @Override
    public String getComputingTimeProcess() {
        return computingTimeLabel;
    }

    public int getEndFrame() {
        return endFrame;
    }

    public int getStartFrame() {
        return startFrame;
    }

    public FormattedText getText() {
        return text;
    }

    @Override
    public void process(Image2Process image) {
        Mat frame = image.getMat();
        // Leaves the frame untouched when the job's text part is switched off, the frame is empty,
        // or the text is null or only whitespace.
        if (!image.getJobParts().getText().isEnabled() || CvTools.isEmpty(frame) || text.getText() == null || text.getText().trim().isEmpty())
            return;
        boolean photo = image.getJob().getInputFile().isImage();
        // Both ends are included: with startFrame 10 and endFrame 20, frames 10 through 20 get the
        // text; photos skip this check.
        if (!photo && (image.getFrameIndex() < startFrame || image.getFrameIndex() > endFrame))
            return;

        // the font size is given for the original frame; scale it to this frame
        double scale = frame.height() / job.getOriginalSize().height;
        Font f = text.getFont();
        // Example: an original height of 1080 and a 540-pixel frame give scale 0.5, so a 48-point
        // font becomes 24; the floor of 1 keeps tiny frames from deriving a zero-size font.
        f = f.deriveFont((float) Math.max(1, f.getSize2D() * scale));
        BufferedImage bi = render(f);

        // Truncated to whole pixels, e.g. a 720-pixel-high frame gives a 28-pixel margin.
        int margin = (int) (frame.height() * 0.04);
        int x;
        int y;
        // hAlign 0 sits at the left margin, 2 at the right margin, and any other value centres;
        // render uses the same values to align the lines inside the image.
        if (text.gethAlign() == 0)
            x = margin;
        else if (text.gethAlign() == 2)
            x = frame.width() - margin - bi.getWidth();
        else
            x = (frame.width() - bi.getWidth()) / 2;
        // vAlign 3 sits at the top margin, 4 at the bottom margin, and anything else centres
        // vertically.
        if (text.getvAlign() == 3)
            y = margin;
        else if (text.getvAlign() == 4)
            y = frame.height() - margin - bi.getHeight();
        else
            y = (frame.height() - bi.getHeight()) / 2;

        // the part of the text that lies inside the frame
        int x0 = Math.max(0, x);
        int y0 = Math.max(0, y);
        // Clips the text rectangle to the frame; e.g. x = -10 with a 100-pixel-wide text in a wide
        // frame gives x0 = 0 and x1 = 90.
        int x1 = Math.min(frame.width(), x + bi.getWidth());
        int y1 = Math.min(frame.height(), y + bi.getHeight());
        // No part of the text overlaps the frame, so there is nothing to blend.
        if (x1 <= x0 || y1 <= y0)
            return;

        JMat textMat = CvTools.getMat(bi);
        // The offsets x0 - x and y0 - y skip as much of the text image as was cut off at the left
        // or top (column 10 in the example above), so text and frame pixels stay aligned.
        Mat textPart = textMat.submat(new Rect(x0 - x, y0 - y, x1 - x0, y1 - y0));
        Mat alpha = CvTools.createMat();
        // Channel 3 of the converted four-channel text image is taken as the text's coverage and
        // turned into the blending mask.
        Core.extractChannel(textPart, alpha, 3);
        float[] mask = new MaskMaker().getMask(alpha);
        Mat roi = frame.submat(new Rect(x0, y0, x1 - x0, y1 - y0));
        // Blends into a submatrix of frame, so the result lands in the frame itself at full
        // opacity, weighted per pixel by the mask.
        new ImageBlending().normal(roi, null, textPart, 1f, mask);
        CvTools.release(alpha);
        CvTools.release(textMat);
    }

    /**
     * The text lines (split at line breaks) on a transparent image, outlined when stroke is set.
     */
    private BufferedImage render(Font f) {
        // String.split drops trailing empty strings, so blank lines at the end add no height,
        // while blank lines in between still take a line each.
        String[] lines = text.getText().split("\\r?\\n");
        // A throwaway 1x1 image only provides a Graphics2D to measure the font before the real
        // image size is known.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D pg = probe.createGraphics();
        FontMetrics fm = pg.getFontMetrics(f);
        // The outline grows with the font, e.g. 36 points gives 3 pixels, and is at least 1 when
        // stroke is on.
        int strokeWidth = text.isStroke() ? Math.max(1, Math.round(f.getSize2D() / 12)) : 0;
        // Starting at 1 keeps the image width positive even when every line is empty.
        int w = 1;
        for (String l : lines)
            w = Math.max(w, fm.stringWidth(l));
        int lineHeight = fm.getHeight();
        w += 2 * strokeWidth;
        // The strokeWidth padding on each side leaves room for the outline, which is drawn 2 *
        // strokeWidth wide, centred on the glyph edge.
        int h = lineHeight * lines.length + 2 * strokeWidth;

        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = bi.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(f);
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].isEmpty())
                continue;
            int lw = fm.stringWidth(lines[i]);
            int lx = strokeWidth;
            // Each line is aligned within the block's width: centred for 1, flush right for 2,
            // flush left otherwise.
            if (text.gethAlign() == 1)
                lx += (w - 2 * strokeWidth - lw) / 2;
            else if (text.gethAlign() == 2)
                lx += w - 2 * strokeWidth - lw;
            // Baseline of line i: lines are lineHeight apart, and the first baseline sits one
            // ascent below the top padding.
            int ly = strokeWidth + i * lineHeight + fm.getAscent();
            TextLayout tl = new TextLayout(lines[i], f, g.getFontRenderContext());
            Shape outline = tl.getOutline(AffineTransform.getTranslateInstance(lx, ly));
            // The outline is stroked before the glyphs are filled, so the fill covers the inner
            // half of the stroke and only the outer edge shows.
            if (strokeWidth > 0) {
                g.setColor(text.getColorStroke());
                g.setStroke(new BasicStroke(2 * strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(outline);
            }
            g.setColor(text.getColorText());
            g.fill(outline);
        }
        g.dispose();
        pg.dispose();
        return bi;
    }

    public void setEndFrame(int endFrame) {
        this.endFrame = endFrame;
    }

    public void setStartFrame(int startFrame) {
        this.startFrame = startFrame;
    }
}
