// Stand-in for archive.lib.core.base.OutputStreamFetchProvider (an archive library the app was built on, not
// published): makes the FetchProvider of a source and copies that source into an output stream.
package archive.lib.core.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class OutputStreamFetchProvider {
    public abstract FetchProvider createProvider();

    public void writeTo(OutputStream out) throws IOException {
        try (InputStream in = createProvider().openInputStream()) {
            if (in == null)
                throw new IOException("no stream");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
        }
    }
}
