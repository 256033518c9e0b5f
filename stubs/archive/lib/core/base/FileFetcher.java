// Stand-in for archive.lib.core.base.FileFetcher (an archive library the app was built on, not published): reads
// entries of a zip archive (an EPUB) through zip4j.
package archive.lib.core.base;

import archive.lib.core.error.FetchException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.UnzipParameters;

import java.io.File;
import java.io.InputStream;

public abstract class FileFetcher {
    private final ZipFile zipFile;

    protected FileFetcher(File file) throws FetchException {
        try {
            zipFile = new ZipFile(file);
        } catch (ZipException e) {
            throw new FetchException(e);
        }
    }

    /** Whether the source is a readable zip archive. */
    public boolean isValid() {
        return zipFile.isValidZipFile();
    }

    /** The entry of that name, or null. */
    public FileHeader openEntry(String name) throws FetchException {
        try {
            return zipFile.getFileHeader(name);
        } catch (ZipException e) {
            throw new FetchException(e);
        }
    }

    /** Writes the entry to destDir, under newName when that is not null, else under its own path. */
    public void saveEntry(FileHeader entry, String destDir, UnzipParameters parameters, String newName) throws FetchException {
        try {
            zipFile.extractFile(entry, destDir, parameters, newName);
        } catch (ZipException e) {
            throw new FetchException(e);
        }
    }

    /** Writes the entry of that name to destDir under its own path. */
    public void extractFile(String name, String destDir) throws FetchException {
        saveEntry(openEntry(name), destDir, null, null);
    }

    /** The content of the entry of that name; the caller closes it. */
    public InputStream openStream(String name) throws FetchException {
        FileHeader entry = openEntry(name);
        if (entry == null)
            throw new FetchException("no entry " + name);
        try {
            return zipFile.getInputStream(entry);
        } catch (ZipException e) {
            throw new FetchException(e);
        }
    }
}
