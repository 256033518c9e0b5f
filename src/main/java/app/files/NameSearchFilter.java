/*
 * Copies an entry array, keeping only entries whose names match a lowercased query by the rules of
 * matchesQuery, in their original order; the input array is left unchanged.
 */
package app.files;

import app.database.FileUtils;
import com.zalratec.textclip.etc.FileEntry;

import java.util.ArrayList;
import java.util.Arrays;

public class NameSearchFilter {

    final String query;

    public NameSearchFilter(String query) {
        this.query = query.toLowerCase();
    }

    /**
     * Rejects dot-named entries and files without a book-file name. Otherwise the name
     * must contain the query, ignoring case.
     */
    private boolean matchesQuery(FileEntry entry) {
        if (entry.getName().startsWith("."))
            return false;

        if (entry.isFile() && !FileUtils.isBookFile(entry.getName()))
            return false;

        if (entry.getName().toLowerCase().contains(query))
            return true;

        return false;
    }

    public FileEntry[] keepMatches(FileEntry[] contents) {
        ArrayList<FileEntry> entries = new ArrayList<FileEntry>(Arrays.asList(contents));
        // Walking from the end means a removal only shifts entries already visited, so no entry is
        // skipped.
        for (int i = entries.size() - 1; i >= 0; --i) {
            FileEntry entry = entries.get(i);
            if (!matchesQuery(entry))
                entries.remove(entry);
        }
        // Sizing the target array to the list lets toArray fill it directly; an empty input gives
        // an empty array.
        return entries.toArray(new FileEntry[entries.size()]);
    }
}
