/*
 * Checks FileAgeFilter's day threshold against two real files in a temporary folder.
 */
package app.files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The age rule that the background cleanup uses to drop old cache files. */
public class FileAgeFilterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void acceptsOnlyFilesOlderThanTheGivenDays() throws Exception {
        File old = tmp.newFile("old.png");
        File fresh = tmp.newFile("fresh.png");
        // old is set six days back, past the five-day limit. fresh keeps its creation time, so
        // only old passes.
        old.setLastModified(System.currentTimeMillis() - 6L * 24 * 3600 * 1000);
        FileAgeFilter fiveDays = new FileAgeFilter(5);
        assertTrue(fiveDays.accept(old));
        assertFalse(fiveDays.accept(fresh));
    }
}
