package com.zalratec.textclip.etc;

public class ReadPosition {

    private int page;
    private String path;
    /**
     * Start and end are -1 until set, so -1 means no offset. The page defaults to 0 and the path
     * to null.
     */
    private int start = -1;
    private int end = -1;

    public int getPage() {
        return this.page;
    }

    public String getPath() {
        return this.path;
    }

    public int getStart() {
        return this.start;
    }

    public int getEnd() {
        return this.end;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setEnd(int end) {
        this.end = end;
    }

}
