/*
 * Sorts files by one of six modes fixed at construction, using the natural-order name comparison
 * and long comparison inherited from the superclass.
 */
package app.files;

import java.io.File;
import java.util.Comparator;

public class FileSortComparator extends NaturalOrderComparator implements Comparator<File> {

    private int sortMode = 0;

    public FileSortComparator(int sortMode) {
        super();

        this.sortMode = sortMode;
    }

    public int compare(File file1, File file2)
    {
        // Modes 0 and 1 compare names ascending and descending, 2 and 3 sizes, 4 and 5
        // last-modified times; descending modes swap the arguments, and any other value acts as
        // mode 5, newest first.
        switch (sortMode) {
            case 0: return super.comparePaths(String.valueOf(file1.getName()), String.valueOf(file2.getName()));
            case 1: return super.comparePaths(String.valueOf(file2.getName()), String.valueOf(file1.getName()));
            case 2: return super.compareLongs(file1.length(), file2.length());
            case 3: return super.compareLongs(file2.length(), file1.length());
            case 4: return super.compareLongs(file1.lastModified(), file2.lastModified());
            default: return super.compareLongs(file2.lastModified(), file1.lastModified());
        }
    }

}
