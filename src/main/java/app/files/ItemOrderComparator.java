/*
 * Orders entries by ascending getType value through subtraction, so entries of equal type compare
 * as equal.
 */
package app.files;

import com.zalratec.textclip.component.FileEntry;

import java.util.Comparator;

public class ItemOrderComparator implements Comparator<FileEntry> {

    @Override
    public int compare(FileEntry item1, FileEntry item2) {
        return item1.getType() - item2.getType();
    }
}
