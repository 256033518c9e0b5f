package app.database;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import com.zalratec.textclip.etc.FileEntry;
import com.zalratec.textclip.init.AppStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class DocumentFileHelper {

    /**
     * Creates each segment below the mapped key that does not exist yet, and returns false
     * when no key or value matches. For key "/s/K" and path "/s/K/a/b", "a" becomes a directory
     * and "b" gets a null MIME type.
     */
    public static boolean ensureDirectories(android.content.Context context, String path) throws FileNotFoundException {
        // Each entry maps a path key to a tree URI string; no key, or no value for it, means the
        // path lies outside every stored tree.
        HashMap<String,String> list = AppStorage.getInstance().getEntries();
        String key = FileUtils.findMatchingKey(list, path);
        if(key == null) {
            return false;
        }
        String value = list.get(key);
        if(value == null) {
            return false;
        }
        // String.replace takes the key literally and removes each occurrence; key "/s/K" with path
        // "/s/K/a/b" leaves "/a/b".
        String missing = path.replace(key, "");
        // "/a/b" splits into "", "a", "b", and the empty first segment is skipped below; split
        // drops trailing empty strings, so "/s/K/a/b/" still makes "b" the last segment.
        String[] missingPath = missing.split(File.separator);
        for(int i=0;i<missingPath.length;i++){
            String part = missingPath[i];
            if(part.isEmpty())
                continue;

            // key grows by one segment per pass, so each segment's parent was either found or
            // created on an earlier pass before the child is created under it.
            key = key + "/" +  part;

            if(pathExists(context, key))
                continue;

            File file = new File(key);
            // The parent's document URI is rebuilt from its path, so this only works because the
            // loop goes from the top segment down.
            Uri preFile = toDocumentUri(file.getParentFile());
            if(i==missingPath.length-1) {
                // The Uri returned by createDocument is not used; success is judged only by the
                // final pathExists call.
                DocumentsContract.createDocument(context.getContentResolver(), preFile, null, file.getName());
            } else {
                DocumentsContract.createDocument(context.getContentResolver(), preFile, DocumentsContract.Document.MIME_TYPE_DIR, file.getName());
            }

        }
        // Returns true only if the full path resolves to an existing document after the loop.
        return pathExists(context, path);
    }

    @TargetApi(21)
    public static DocumentFile getDocumentFile(android.content.Context context, Uri uri) {
        // fromSingleUri wraps exactly this one document; it does not list children.
        return DocumentFile.fromSingleUri(context, uri);
    }

    @TargetApi(21)
    public static DocumentFile getDocumentFileForPath(android.content.Context context, File file) {
        Uri uri2 = toDocumentUri(file);
        if(uri2 == null)
            return null;
        return DocumentFile.fromSingleUri(context, uri2);
    }

    @TargetApi(21)
    public static Uri toDocumentUri(File file) {
        String path = file.getPath();
        HashMap<String,String> list = AppStorage.getInstance().getEntries();
        String key = FileUtils.findMatchingKey(list, path);
        if(key == null) {
            return null;
        }
        String value = list.get(key);
        if(value == null) {
            return null;
        }
        // replaceFirst matches the key literally. The remainder is appended with no
        // separator added: tree id "T" and remainder "/docs/a.txt" give "T/docs/a.txt".
        String missing = path.replaceFirst(Pattern.quote(key), "");

        // getTreeDocumentId reads the root document id out of the tree URI, and
        // buildDocumentUriUsingTree keeps that tree in the result.
        String treeDocumentId = DocumentsContract.getTreeDocumentId(Uri.parse(value));
        treeDocumentId += missing;

        Uri uri = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(value), treeDocumentId);

        return uri;
    }

    public static boolean hasPersistedPermission(Context context, String uri){
        List<UriPermission> list = context.getContentResolver().getPersistedUriPermissions();

        for (int i=0; i<list.size(); i++) {
            // Compares exact string forms, so the same URI written another way does not count as
            // persisted.
            if(uri.equals(list.get(i).getUri().toString()))
                return true;
        }

        return false;
    }

    public static boolean isUriUnreadable(Context context, Uri uri) {
        try  {
            // Opening for read is the test and the descriptor is closed at once; only an
            // IOException, which includes FileNotFoundException, gives true, and other exceptions
            // propagate.
            ParcelFileDescriptor access = context.getContentResolver().openFileDescriptor(uri, "r");
            access.close();
        } catch (IOException e) {
            return true;
        }
        return false;
    }

    public static boolean documentExists(Context context, Uri uri) {
        DocumentFile documentFile = getDocumentFile(context, uri);
        return documentFile != null && documentFile.exists();
    }

    public static boolean pathExists(Context context, String path) {
        DocumentFile documentFile = getDocumentFileForPath(context, new File(path));
        return documentFile != null && documentFile.exists();
    }

    /**
     * Compares the path's last segment with the name of the tree root; any exception gives false.
     */
    public static boolean isTreeNameMatch(android.content.Context context, String path, String uri) {
        try {
            String treeDocumentId = DocumentsContract.getTreeDocumentId(Uri.parse(uri));
            // Builds the tree's root document from its own id, so getName gives the root's display
            // name.
            DocumentFile treeTre = DocumentFile.fromSingleUri(context, DocumentsContract.buildDocumentUriUsingTree(Uri.parse(uri), treeDocumentId));

            File pathFile = new File(path);

            return pathFile.getName().equals(treeTre.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The trailing slash lets path+name form the child path: "/a/b" and "c" give "/a/b/c".
     * isFile is true for anything that isn't a directory. A failed query returns the entries
     * read so far, never null.
     */
    public static FileEntry[] listDocuments(android.content.Context context, String path, Uri uri) {
        // add ending slash to the path
        if (!path.endsWith("/")){
            path += "/";
        }
        final ContentResolver resolver = context.getContentResolver();
        final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri,
                DocumentsContract.getDocumentId(uri));
        List<FileEntry> entries = new ArrayList<>();
        Cursor c = null;
        try {
            // The projection order fixes the indices 0 to 4 read in the loop.
            c = resolver.query(childrenUri, new String[] {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_SIZE,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED
            }, null, null, null);
            // A null cursor throws here and lands in the catch, which leaves the result empty.
            while (c.moveToNext()) {
                final String docId = c.getString(0);
                final String name = c.getString(1);
                final long size = c.getLong(2);
                final boolean isFile = !c.getString(3).equals(DocumentsContract.Document.MIME_TYPE_DIR);
                final long lastModified = c.getLong(4);
                // Each child's URI is built under the same tree as the parent uri.
                final Uri docUri = DocumentsContract.buildDocumentUriUsingTree(uri, docId);
                entries.add(new FileEntry(
                        docUri.toString(),
                        path+name,
                        name,
                        size,
                        isFile,
                        lastModified
                ));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(c != null)
                c.close();
        }

        return entries.toArray(new FileEntry[entries.size()]);
    }
}
