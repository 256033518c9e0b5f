/*
 * Rejects hidden entries and directories that cannot be read; every other entry, including
 * unreadable regular files, is accepted.
 */
package app.files;

import java.io.File;
import java.io.FileFilter;

public class VisibleFileFilter implements FileFilter {
    @Override
    public boolean accept(File pathname) {
        if (pathname.isHidden())
            return false;

        if (pathname.isDirectory() && !pathname.canRead())
            return false;

        return true;
    }
}
