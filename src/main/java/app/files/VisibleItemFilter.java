/*
 * Copies an entry array, dropping entries whose names start with a dot and keeping the rest in
 * their original order; the input array is left unchanged.
 */
package app.files;

import com.zalratec.textclip.etc.FileEntry;

import java.util.ArrayList;
import java.util.Arrays;

public class VisibleItemFilter {

    private boolean isVisible(FileEntry entry) {
        if (entry.getName().startsWith("."))
            return false;

        return true;
    }

    public FileEntry[] keepVisible(FileEntry[] contents) {
        ArrayList<FileEntry> entries = new ArrayList<FileEntry>(Arrays.asList(contents));
        // Iterating from the end lets removals happen without skipping the entry that shifts into
        // a removed slot.
        for (int i = entries.size() - 1; i >= 0; --i) {
            FileEntry entry = entries.get(i);
            if (!isVisible(entry))
                entries.remove(entry);
        }
        return entries.toArray(new FileEntry[entries.size()]);
    }
}
