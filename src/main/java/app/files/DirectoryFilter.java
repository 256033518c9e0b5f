package app.files;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts directories only, leaving out hidden ones, for walking down a folder tree.
 */
public class DirectoryFilter implements FileFilter {
    @Override
    public boolean accept(File pathname) {
        if (pathname.isHidden())
            return false;

        return pathname.isDirectory();
    }
}
