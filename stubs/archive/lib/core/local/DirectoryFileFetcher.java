// Stand-in for archive.lib.core.local.DirectoryFileFetcher (an archive library the app was built on, not
// published): an archive read from a file-system path.
package archive.lib.core.local;

import archive.lib.core.base.FileFetcher;
import archive.lib.core.error.FetchException;

import java.io.File;

public class DirectoryFileFetcher extends FileFetcher {
    public DirectoryFileFetcher(String path) throws FetchException {
        super(new File(path));
    }
}
