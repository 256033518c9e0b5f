// Stand-in for epub.lib.core.domain.TocEntry (an EPUB library the app was built on, not published): an entry of the
// table of contents (NCX navPoint or EPUB 3 nav item). Level and offset are set by the app.
package epub.lib.core.domain;

import java.util.ArrayList;
import java.util.List;

public class TocEntry {
    private final String title;
    private final Resource resource;
    private final String fragmentId;
    private final List<TocEntry> children = new ArrayList<>();
    private int level;
    private int offset;

    TocEntry(String title, Resource resource, String fragmentId) {
        this.title = title;
        this.resource = resource;
        this.fragmentId = fragmentId;
    }

    public String getTitle() {
        return title;
    }

    /** The target file, or null when the manifest has none such. */
    public Resource getResource() {
        return resource;
    }

    public String getResourceId() {
        return resource == null ? null : resource.id;
    }

    /** The part after '#', or "". */
    public String getFragmentId() {
        return fragmentId;
    }

    public String getCompleteHref() {
        String href = resource == null ? "" : resource.getHref();
        return fragmentId.isEmpty() ? href : href + "#" + fragmentId;
    }

    public List<TocEntry> getChildren() {
        return children;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
