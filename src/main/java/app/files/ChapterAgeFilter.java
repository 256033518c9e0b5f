/*
 * Accepts only files whose name starts with "ch_" and whose last-modified time is strictly earlier
 * than the current time minus the given number of days.
 */
package app.files;

import java.io.File;
import java.io.FileFilter;
import java.util.Calendar;

public class ChapterAgeFilter implements FileFilter {
    int days;
    public ChapterAgeFilter(int days) {
        this.days = days;
    }

    @Override
    public boolean accept(File file) {
        if (!file.getName().startsWith("ch_"))
            return false;

        Calendar c = Calendar.getInstance();
        // Negating days moves the calendar back, so with days 7 the cutoff is this moment a week
        // ago.
        c.add(Calendar.DATE, days * -1);
        return file.lastModified() < c.getTimeInMillis();
    }
}
