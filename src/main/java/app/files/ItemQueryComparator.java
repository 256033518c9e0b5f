/*
 * Orders entries by the position of the query in their lowercased names, earliest first.
 */
package app.files;

import com.zalratec.textclip.etc.FileEntry;

import java.util.Comparator;

public class ItemQueryComparator implements Comparator<FileEntry> {

    private final String query;

    public ItemQueryComparator(String query) {
        this.query = query.toLowerCase();
    }

    @Override
    public int compare(FileEntry f1, FileEntry f2) {
        // Example: with query "ab", "xab" gives 1 and "abc" gives 0, so "abc" sorts first; a name
        // lacking the query gets -1 and sorts ahead of both.
        Integer index1 = f1.getName().toLowerCase().indexOf(query);
        Integer index2 = f2.getName().toLowerCase().indexOf(query);
        return index1.compareTo(index2);
    }

}
