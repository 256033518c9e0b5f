// Stand-in for epub.lib.core.domain.Spine (an EPUB library the app was built on, not published): the reading order.
package epub.lib.core.domain;

import java.util.List;

public class Spine {
    private final List<Resource> resources;

    Spine(List<Resource> resources) {
        this.resources = resources;
    }

    public int size() {
        return resources.size();
    }

    public Resource getResource(int index) {
        return resources.get(index);
    }
}
