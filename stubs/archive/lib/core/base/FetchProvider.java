// Stand-in for archive.lib.core.base.FetchProvider (an archive library the app was built on, not published):
// a source an archive is read from as a stream.
package archive.lib.core.base;

import java.io.IOException;
import java.io.InputStream;

public interface FetchProvider {
    InputStream openInputStream() throws IOException;
}
