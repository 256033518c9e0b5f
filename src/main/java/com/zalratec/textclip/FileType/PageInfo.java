/*
 * Mutable holder describing one page or spread: its page index, a start and end position, and
 * optional text and label, all set by the classes that build page lists.
 */
package com.zalratec.textclip.FileType;

public class PageInfo {
    /**
     * -1 means unset. PdfPageSource leaves endIndex at -1 for a page shown alone.
     */
    private int startIndex = -1;
    private int endIndex = -1;
    private int pageIndex = -1;
    private CharSequence text;
    private CharSequence label;

    public int getPageIndex() {
        return pageIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public CharSequence getText() {
        return text;
    }

    public CharSequence getLabel() {
        return label;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public void setText(CharSequence text) {
        this.text = text;
    }

    public void setLabel(CharSequence label) {
        this.label = label;
    }
}
