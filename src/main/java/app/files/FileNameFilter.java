/*
 * Accepts non-hidden entries whose lowercased name contains the lowercased query; directories need
 * only match the query, while files must also have a name FileUtils.isBookFile accepts.
 */
package app.files;

import app.database.FileUtils;

import java.io.File;
import java.io.FileFilter;

public class FileNameFilter implements FileFilter {

    final String query;

    public FileNameFilter(String query) {
        this.query = query.toLowerCase();
    }

    @Override
    public boolean accept(File pathname) {
        if (pathname.isHidden())
            return false;

        if (pathname.isFile() && !FileUtils.isBookFile(pathname.getName()))
            return false;

        if (pathname.getName().toLowerCase().contains(query))
            return true;

        return false;
    }
}
