package com.zalratec.textclip.etc;

public class ReadPosition {

    private int level;
    private String title;
    /**
     * Start and end are -1 until set, so -1 means no offset. The level defaults to 0 and the title
     * to null.
     */
    private int start = -1;
    private int end = -1;

    public int getLevel() {
        return this.level;
    }

    public String getTitle() {
        return this.title;
    }

    public int getStart() {
        return this.start;
    }

    public int getEnd() {
        return this.end;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setEnd(int end) {
        this.end = end;
    }

}
