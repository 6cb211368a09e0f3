/*
 * Turns a PDF page's glyphs into fixed-width text lines that keep each glyph near its horizontal
 * position. processPage sets the width from the media box and runs the PDFBox stripper, whose
 * writePage here does the rest. writePage sorts each article's glyphs and splits them into lines
 * wherever the rounded y grows, adding blank lines for larger vertical steps. writeLine places
 * each glyph in a TextLine column of x divided by 4, packing touching glyphs together and leaving
 * one blank for a space-sized gap. Both methods share lastPosition, and processPage clears it and
 * the lines after each page.
 */
package app.ui;

import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;
import com.tom_roush.pdfbox.text.TextPositionComparator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class PdfTextExtractor extends PDFTextStripper
{
    /**
     * Media box width times 1.5; TextLine divides it into columns, so a 612-wide page gives 918
     * and 229 columns.
     */
    public double pageWidth;
    /**
     * TextLine objects of the current page in output order, replaced after each page.
     */
    public ArrayList lines;
    /**
     * Last glyph handled, read by writePage for line breaks and by writeLine for the touching
     * test.
     */
    public TextPosition lastPosition = null;

    public PdfTextExtractor () throws IOException
    {
        this.lines = new ArrayList();
    }

    public final TextLine addLine()
    {
        final TextLine textLine = new TextLine((int)Math.round(this.pageWidth));
        this.lines.add(textLine);
        return textLine;
    }

    @Override
    public final void processPage (PDPage page) throws IOException
    {
        final PDRectangle mediabox = page.getMediaBox();

        // A page without a media box is skipped and produces no output.
        if (mediabox != null)
        {
            this.pageWidth = mediabox.getWidth() * 1.5;
            super.processPage(page);
            // Cleared only after the stripper has written the page, so the next page starts with
            // no previous glyph and no old lines.
            this.lastPosition = null;
            this.lines       = new ArrayList();
        }
    }

    public final void writeLine (List<TextPosition> line)
    {
        if (line.size() > 0)
        {
            final TextLine textLine = addLine();

            // true for every glyph after the line's first one
            boolean afterFirst = false;
            for (TextPosition position: line)
            {
                final TextLineFilter textLineFilter = new TextLineFilter(afterFirst);
                textLineFilter.reference = this.lastPosition;

                // true when the previous glyph is not a space and directly touches this one
                final boolean touchesPrevious = !this.lastPosition.getUnicode().equals(" ")
                        && textLineFilter.horizontalGap(this.lastPosition, position) <= 1.;

                if (afterFirst && !(textLineFilter.horizontalGap(textLineFilter.reference, position) > 1.))
                    textLineFilter.accept(position);

                final boolean accept = textLineFilter.accept(position);

                // gap wider than touching but no wider than one space character
                boolean isSpace = false;
                if (afterFirst)
                {
                    final double gap = textLineFilter.horizontalGap(textLineFilter.reference, position);
                    isSpace = gap > 1. && gap <= (int)Math.ceil(position.getWidthOfSpace());
                }

                final char unicode = position.getUnicode().charAt(0);
                // one text column per 4 units of x
                final int pozicia = ((int) position.getX()) / 4;

                int pozicia1 = -1;
                // A glyph whose column falls outside the line keeps pozicia1 at -1 and is dropped
                // without moving the cursor.
                if (pozicia >= 0 && pozicia < textLine.maxLength)
                {
                    int pozicia2 = pozicia;

                    // A touching glyph the filter does not accept walks left over blank cells to
                    // sit just after the last filled one; with "ab" in columns 0 and 1 and a
                    // target of 3, it lands at 2.
                    if (touchesPrevious && !accept)
                    {
                        for (; pozicia2 >= 0 && textLine.text.charAt(pozicia2) == ' '; pozicia2--) ;
                        pozicia2++;
                    }
                    else if (isSpace)
                    {
                        // A space-sized gap leaves one blank: past a filled target cell it moves
                        // one right, otherwise it walks back to the last filled cell and goes two
                        // right, so a glyph aimed at 8 after filled column 5 lands at 7.
                        if (textLine.text.charAt(pozicia2) != ' ')
                            pozicia2 = pozicia2 + 1;
                        else
                        {
                            for (; pozicia2 >= 0 && textLine.text.charAt(pozicia2) == ' '; pozicia2--) ;
                            pozicia2 += 1;
                            pozicia2 += 1;
                        }
                    }

                    // Columns only move right within a line; since cursor starts at 0, the first
                    // glyph lands in column 1 or later.
                    pozicia1 = (pozicia2 > textLine.cursor) ? pozicia2 : (textLine.cursor + 1);

                    // A glyph that does not touch the previous one skips one more column when the
                    // cell to its left is occupied, which leaves a space. Column 0 has no cell to
                    // its left.
                    if (!touchesPrevious && pozicia2 > 0)
                        if (textLine.text.charAt(pozicia2 - 1) != ' ')
                            pozicia1 += 1;

                    // The cursor may pass maxLength, after which every later glyph on this line
                    // fails the bound check below.
                    textLine.cursor = pozicia1;
                }

                // Only a blank cell is written, so a glyph aimed at an occupied cell is dropped;
                // the rebuilt string keeps exactly maxLength characters.
                if (pozicia1 >= 0 && pozicia1 < textLine.maxLength)
                    if (textLine.text.charAt(pozicia1) == ' ')
                        textLine.text = textLine.text.substring(0, pozicia1)
                                + unicode + textLine.text.substring(pozicia1 + 1, textLine.maxLength);

                this.lastPosition = position;
                afterFirst = true;
            }
        }
        else addLine();
    }

    @Override
    public final void writePage() throws IOException
    {
        List<List<TextPosition>> charactersByArticle = super.getCharactersByArticle();

        for (int textOffset = 0; textOffset < charactersByArticle.size(); ++textOffset)
        {
            List<TextPosition> textList = charactersByArticle.get(textOffset);
            // Sorted with PDFBox's position comparator so glyphs arrive top to bottom and left to
            // right.
            Collections.sort(textList, new TextPositionComparator());

            Iterator textIterator = textList.iterator();
            ArrayList line = new ArrayList();

            while (textIterator.hasNext())
            {
                TextPosition text = (TextPosition) textIterator.next();
                // number of line breaks before this glyph
                int diff = 1;
                if (this.lastPosition != null)
                {
                    float yRound = Math.round(text.getY());
                    float lastYRound = Math.round(this.lastPosition.getY());
                    // Only a growing rounded y starts a new line; glyphs at equal or smaller y
                    // join the current one.
                    if (yRound > lastYRound)
                    {
                        // For example, a step of 30 with height 10 gives 3 - 1 = 2 breaks, which
                        // writes the line and adds one blank line. A glyph of no height gives one.
                        diff = text.getHeight() > 0 ? Math.max(1, (int) (Math.floor(yRound - lastYRound) / (double) text.getHeight()) - 1) : 1;
                    }
                    else diff = 0;
                }

                if (diff != 0)
                {
                    // Written before the new glyph is added, while lastPosition still holds the
                    // collected line's final glyph.
                    this.writeLine(line);
                    line.clear();

                    for (int i = 0; i < diff - 1; ++i)
                        this.addLine();
                }

                line.add(text);
                this.lastPosition = text;
            }

            // Writes the article's last line, which no later y step would flush.
            if (!line.isEmpty())
            {
                this.writeLine(line);
                line.clear();
            }
        }

        // Lines of every article on the page share one list and are written in order, each
        // followed by a newline (code 10) and a flush.
        final Iterator iterator = this.lines.iterator();
        while (iterator.hasNext())
        {
            final TextLine textLine = (TextLine)iterator.next();
            super.getOutput().write(textLine.text.toCharArray());
            super.getOutput().write(10);
            super.getOutput().flush();
        }
    }
}
