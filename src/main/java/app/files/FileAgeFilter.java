/*
 * Accepts any file last modified strictly before now minus the given days; with days 0 the cutoff
 * is the current moment.
 */
package app.files;

import java.io.File;
import java.io.FileFilter;
import java.util.Calendar;

public class FileAgeFilter implements FileFilter {
    int days;
    public FileAgeFilter(int days) {
        this.days = days;
    }

    @Override
    public boolean accept(File file) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days * -1);
        return file.lastModified() < c.getTimeInMillis();
    }
}
