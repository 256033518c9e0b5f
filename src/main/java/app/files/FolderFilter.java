package app.files;

import com.zalratec.textclip.etc.FileEntry;

import java.util.ArrayList;
import java.util.Arrays;

public class FolderFilter {

    private boolean isVisibleFolder(FileEntry entry) {
        if (entry.getName().startsWith("."))
            return false;

        if (!entry.isDirectory())
            return false;

        return true;
    }

    /**
     * Returns a new array and leaves contents unchanged. Entries named with a leading dot or not
     * directories are dropped.
     */
    public FileEntry[] keepFolders(FileEntry[] contents) {
        ArrayList<FileEntry> entries = new ArrayList<FileEntry>(Arrays.asList(contents));
        // Walks backwards so that removing an entry never shifts the entries still to be visited.
        for (int i = entries.size() - 1; i >= 0; --i) {
            FileEntry entry = entries.get(i);
            if (!isVisibleFolder(entry))
                entries.remove(entry);
        }
        return entries.toArray(new FileEntry[entries.size()]);
    }
}
