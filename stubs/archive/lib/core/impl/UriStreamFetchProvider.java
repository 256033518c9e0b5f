// Stand-in for archive.lib.core.impl.UriStreamFetchProvider (an archive library the app was built on, not
// published): reads a content Uri through the ContentResolver.
package archive.lib.core.impl;

import android.content.Context;
import android.net.Uri;

import archive.lib.core.base.FetchProvider;

import java.io.IOException;
import java.io.InputStream;

public class UriStreamFetchProvider implements FetchProvider {
    private final Context context;
    private final Uri uri;

    public UriStreamFetchProvider(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return context.getContentResolver().openInputStream(uri);
    }
}
