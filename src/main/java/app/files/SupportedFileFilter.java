/*
 * Accepts only regular, non-hidden files whose names FileUtils.isBookFile accepts; directories are
 * always rejected.
 */
package app.files;

import app.database.FileUtils;

import java.io.File;
import java.io.FileFilter;

public class SupportedFileFilter implements FileFilter {

    @Override
    public boolean accept(File pathname) {
        if (pathname.isHidden())
            return false;

        if (!pathname.isFile())
            return false;

        if (!FileUtils.isBookFile(pathname.getName()))
            return false;

        return true;
    }
}
