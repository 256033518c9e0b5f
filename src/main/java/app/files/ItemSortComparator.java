/*
 * Sorts file entries by one of six modes fixed at construction, using the natural-order name
 * comparison and long comparison inherited from the superclass.
 */
package app.files;

import android.content.Context;

import com.zalratec.textclip.etc.FileEntry;

import java.util.Comparator;

public class ItemSortComparator extends NaturalOrderComparator implements Comparator<FileEntry> {

    private int sortMode = 0;

    public ItemSortComparator(Context context, int sortMode) {
        super();

        this.sortMode = sortMode;
    }

    public int compare(FileEntry entry1, FileEntry entry2)
    {
        // Modes 0 and 1 compare names ascending and descending, 2 and 3 getSize, 4 and 5
        // getModified; descending modes swap the arguments, and any other value, including
        // negative ones, acts as mode 5, newest first.
        switch (sortMode) {
            case 0: return super.comparePaths(String.valueOf(entry1.getName()), String.valueOf(entry2.getName()));
            case 1: return super.comparePaths(String.valueOf(entry2.getName()), String.valueOf(entry1.getName()));
            case 2: return super.compareLongs(entry1.getSize(), entry2.getSize());
            case 3: return super.compareLongs(entry2.getSize(), entry1.getSize());
            case 4: return super.compareLongs(entry1.getModified(), entry2.getModified());
            default: return super.compareLongs(entry2.getModified(), entry1.getModified());
        }
    }

}
