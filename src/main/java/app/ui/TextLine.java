/*
 * Blank-filled line of maxLength characters, a quarter of the width passed in, so 918 gives 229
 * columns; cursor starts at 0.
 */
package app.ui;

public final class TextLine
{
    public String text = "";
    public int cursor;
    public final int maxLength;

    public TextLine (int maxLength)
    {
        this.maxLength = maxLength / 4;

        String newLine = "";

        for (int i = 0; i < this.maxLength; i++) newLine += ' ';
        this.text += newLine;
    }
}
