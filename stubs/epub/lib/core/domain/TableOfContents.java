// Stand-in for the table of contents of epub.lib.core.domain.Book (an EPUB library the app was built on, not
// published): its top-level entries.
package epub.lib.core.domain;

import java.util.List;

public class TableOfContents {
    private final List<TocEntry> entries;

    TableOfContents(List<TocEntry> entries) {
        this.entries = entries;
    }

    public List<TocEntry> getEntries() {
        return entries;
    }
}
