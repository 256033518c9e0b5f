// Stand-in for epub.lib.core.model.EpubEntry (an EPUB library the app was built on, not published): a file of the
// EPUB. getPath() is the path as the referring file names it (the OPF's own path from the container, a manifest
// href relative to the OPF's folder); the entry is read at its resolved path in the archive.
package epub.lib.core.model;

import archive.lib.core.base.FileFetcher;
import archive.lib.core.error.FetchException;

import java.io.IOException;
import java.io.InputStream;

public class EpubEntry {
    private final FileFetcher fetcher;
    private final String path;
    private final String archivePath;
    private final String charset;
    private InputStream stream;

    public EpubEntry(FileFetcher fetcher, String path, String archivePath, String charset) {
        this.fetcher = fetcher;
        this.path = path;
        this.archivePath = archivePath;
        this.charset = charset;
    }

    public String getPath() {
        return path;
    }

    public String getCharset() {
        return charset;
    }

    public InputStream getInputStream() throws FetchException {
        stream = fetcher.openStream(archivePath);
        return stream;
    }

    public void close() {
        if (stream == null)
            return;
        try {
            stream.close();
        } catch (IOException ignore) {
        }
        stream = null;
    }
}
