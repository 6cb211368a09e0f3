package app.ui;

import com.tom_roush.pdfbox.text.TextPosition;

/**
 * Decides, for PdfTextExtractor, whether a glyph keeps the column of its own x position or is
 * joined to the glyph before it (the reference).
 */
public final class TextLineFilter
{
    /** true for every glyph after the line's first one */
    public final boolean afterFirst;
    public TextPosition reference;

    public TextLineFilter (boolean afterFirst)
    {
        this.afterFirst = afterFirst;
    }

    /**
     * Distance from the right edge of glyph a to the left edge of glyph b; 0 or less when they
     * touch or overlap.
     */
    public final double horizontalGap (TextPosition a, TextPosition b)
    {
        return b.getX() - (a.getX() + a.getWidth());
    }

    /**
     * A line's first glyph, and a glyph more than one unit apart from the reference, keep their own
     * column.
     */
    public final boolean accept (TextPosition position)
    {
        return !this.afterFirst || this.reference == null
                || horizontalGap(this.reference, position) > 1.;
    }
}
