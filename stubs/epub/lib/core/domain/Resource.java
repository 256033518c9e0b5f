// Stand-in for epub.lib.core.domain.Resource (an EPUB library the app was built on, not published): a manifest
// item; its href is relative to the package document's folder.
package epub.lib.core.domain;

import archive.lib.core.base.FileFetcher;
import archive.lib.core.error.FetchException;

import epub.lib.core.model.EpubEntry;

import java.io.InputStream;

public class Resource extends EpubEntry {
    final String id;

    Resource(FileFetcher fetcher, String id, String href, String archivePath, String encoding) {
        super(fetcher, href, archivePath, encoding);
        this.id = id;
    }

    public String getHref() {
        return getPath();
    }

    public String getInputEncoding() {
        return getCharset();
    }

    @Override
    public InputStream getInputStream() {
        try {
            return super.getInputStream();
        } catch (FetchException e) {
            throw new IllegalStateException(e);
        }
    }
}
