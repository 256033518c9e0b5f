// Stand-in for archive.lib.core.impl.ZipFileFetcher (an archive library the app was built on, not published):
// an archive read from a stream (a content Uri). The stream is copied once into a temporary file, which zip4j reads.
package archive.lib.core.impl;

import archive.lib.core.base.FileFetcher;
import archive.lib.core.base.OutputStreamFetchProvider;
import archive.lib.core.error.FetchException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ZipFileFetcher extends FileFetcher {
    public ZipFileFetcher(String name, OutputStreamFetchProvider provider) throws FetchException {
        super(copy(name, provider));
    }

    private static File copy(String name, OutputStreamFetchProvider provider) throws FetchException {
        try {
            File file = File.createTempFile("fetch", "-" + new File(name).getName());
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                provider.writeTo(out);
            }
            return file;
        } catch (IOException e) {
            throw new FetchException(e);
        }
    }
}
