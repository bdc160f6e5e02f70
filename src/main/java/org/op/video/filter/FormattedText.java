package org.op.video.filter;

import java.awt.Color;
import java.awt.Font;

import org.op.video.job.Job;

/**
 * A text with its look. The font size is in pixels of the job's original frame. hAlign: 0 left,
 * 1 centre, 2 right; vAlign: 1 centre, 3 top, 4 bottom.
 */
public class FormattedText {

    public static final Color DEFAULT_COLOR_TEXT = Color.WHITE;
    public static final Color DEFAULT_COLOR_STROKE = Color.BLACK;

    private String text = "";
    private Color colorText = DEFAULT_COLOR_TEXT;
    private Color colorStroke = DEFAULT_COLOR_STROKE;
    private Font font;
    /**
     * Centred horizontally and at the bottom by default.
     */
    private int hAlign = 1;
    private int vAlign = 4;
    private boolean stroke = true;

    /**
     * The default font is a bold sans serif one tenth of the job's frame height.
     */
    public FormattedText(Job job) {
        // Used when the job has no size yet.
        int size = 40;
        try {
            // At least 8 px; e.g. 1080 lines give 108.
            size = Math.max(8, (int) (job.getOriginalSize().height / 10));
        } catch (Exception e) {
            // no size known yet: keep the fixed default
        }
        font = new Font(Font.SANS_SERIF, Font.BOLD, size);
    }

    public Color getColorStroke() {
        return colorStroke;
    }

    public Color getColorText() {
        return colorText;
    }

    public Font getFont() {
        return font;
    }

    public int gethAlign() {
        return hAlign;
    }

    public String getText() {
        return text;
    }

    public int getvAlign() {
        return vAlign;
    }

    public boolean isStroke() {
        return stroke;
    }

    public void setColorStroke(Color colorStroke) {
        this.colorStroke = colorStroke;
    }

    public void setColorText(Color colorText) {
        this.colorText = colorText;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void sethAlign(int hAlign) {
        this.hAlign = hAlign;
    }

    public void setStroke(boolean stroke) {
        this.stroke = stroke;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setvAlign(int vAlign) {
        this.vAlign = vAlign;
    }
}
