/*
 * Immutable record of an id plus title, content and note strings; the constructor sets all four
 * public final fields once.
 */
package com.zalratec.textclip.etc;

public class ClipEntry {
    public final int id;
    public final String title;
    public final String content;
    public final String note;

    public ClipEntry(int id, String title, String content, String note) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.note = note;
    }
}
