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

    public int compare(FileEntry FileEntry1, FileEntry FileEntry2)
    {
        // sortMode 0 or 1: name, ascending or descending. 2 or 3: getSize, ascending or
        // descending. 4: oldest getModified first. Any other value: newest first.
        switch (sortMode) {
            // Descending modes swap the arguments rather than negating the result.
            case 0: return super.compare2(String.valueOf(FileEntry1.getName()), String.valueOf(FileEntry2.getName()));
            case 1: return super.compare2(String.valueOf(FileEntry2.getName()), String.valueOf(FileEntry1.getName()));
            case 2: return super.compareLongs(FileEntry1.getSize(), FileEntry2.getSize());
            case 3: return super.compareLongs(FileEntry2.getSize(), FileEntry1.getSize());
            case 4: return super.compareLongs(FileEntry1.getModified(), FileEntry2.getModified());
            default: return super.compareLongs(FileEntry2.getModified(), FileEntry1.getModified());
        }
    }

}
