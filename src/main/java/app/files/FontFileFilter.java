package app.files;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts font files (.ttf, .otf), ignoring case. Directories are left to DirectoryFilter.
 */
public class FontFileFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        if (!file.isFile())
            return false;

        String name = file.getName().toLowerCase();
        return name.endsWith(".ttf") || name.endsWith(".otf");
    }
}
