// Stand-in for archive.lib.core.error.FetchException (an archive library the app was built on, not published):
// an archive could not be opened or read. A zip4j ZipException, as the minified callers catch it as one.
package archive.lib.core.error;

import net.lingala.zip4j.exception.ZipException;

public class FetchException extends ZipException {
    public FetchException() {
    }

    public FetchException(String message) {
        super(message);
    }

    public FetchException(Throwable cause) {
        super(cause);
    }
}
