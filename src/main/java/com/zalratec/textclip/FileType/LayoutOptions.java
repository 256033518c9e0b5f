package com.zalratec.textclip.FileType;

/**
 * Holds the layout settings unchanged after construction. The width array is kept and returned by
 * reference, so changes made to it by the caller show through getCharWidths.
 */
public class LayoutOptions {

    private final boolean indent;
    private final boolean periodBreak;
    private final int spacing;
    private final boolean removeBreak;
    private final boolean justify;
    private final boolean italic;
    private final boolean twoLine;
    private final boolean emptyLine;
    private final int encodeMode;
    final int fromIndex;
    final int toIndex;
    private final float[] charWidths;

    /**
     * The parameter order differs from the field order, and many booleans sit next to each other.
     * Swapped arguments therefore still compile.
     */
    public LayoutOptions(boolean indent, boolean periodBreak, boolean removeBreak,
                         boolean twoLine, int spacing, boolean emptyLine,
                         int encodeMode, boolean italic, boolean justify,
                         float[] widthList, int fromIndex, int toIndex){
        this.indent = indent;
        this.periodBreak = periodBreak;
        this.removeBreak = removeBreak;
        this.twoLine = twoLine;
        this.spacing = spacing;
        this.emptyLine = emptyLine;
        this.encodeMode = encodeMode;
        this.italic = italic;
        this.justify = justify;
        charWidths = widthList;
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
    }

    public int getToIndex() {
        return toIndex;
    }

    public int getFromIndex() {
        return fromIndex;
    }

    public float[] getCharWidths() {
        return charWidths;
    }

    public int getEncodeMode() {
        return encodeMode;
    }

    public int getSpacing() {
        return spacing;
    }

    public boolean getRemoveBreak() {
        return removeBreak;
    }

    public boolean getJustify() {
        return justify;
    }

    public boolean getItalic() {
        return italic;
    }

    public boolean getIndent() {
        return indent;
    }

    public boolean getPeriodBreak() {
        return periodBreak;
    }

    public boolean getEmptyLine() {
        return emptyLine;
    }

    public boolean getTwoLine() {
        return twoLine;
    }
}
