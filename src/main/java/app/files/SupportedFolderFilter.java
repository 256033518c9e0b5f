package app.files;

import app.database.FileUtils;
import com.zalratec.textclip.etc.FileEntry;

import java.util.ArrayList;
import java.util.Arrays;

public class SupportedFolderFilter {

    /**
     * An entry is kept only if all three hold: no leading dot, isFile true, and a name
     * FileUtils.isBookFile accepts.
     */
    private boolean isSupportedFolder(FileEntry entry) {
        if (entry.getName().startsWith("."))
            return false;

        if (!entry.isFile())
            return false;

        if (!FileUtils.isBookFile(entry.getName()))
            return false;

        return true;
    }

    /**
     * Returns a new array and leaves contents unchanged. Walks backwards so removals don't shift
     * unvisited entries.
     */
    public FileEntry[] keepSupportedFolders(FileEntry[] contents) {
        ArrayList<FileEntry> entries = new ArrayList<FileEntry>(Arrays.asList(contents));
        for (int i = entries.size() - 1; i >= 0; --i) {
            FileEntry entry = entries.get(i);
            if (!isSupportedFolder(entry))
                entries.remove(entry);
        }
        return entries.toArray(new FileEntry[entries.size()]);
    }
}
