package app.database;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.zalratec.textclip.FileType.PdfUtil;
import com.zalratec.textclip.R;
import com.zalratec.textclip.component.FileEntry;
import com.zalratec.textclip.component.ListDirItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;

/**
 * Turns an incoming URI into a ListDirItem and passes the prepared intent to the callback; each
 * handled failure shows a toast and finishes the activity instead.
 */
public class ExternalFileLauncher {
    private final Activity activity;
    private Intent intent;
    private IntentCallback callback;

    public interface IntentCallback {
        void onReady(Intent intent);
    }

    public ExternalFileLauncher(Activity activity, Intent intent, Uri uri, IntentCallback callback) {
        this.activity = activity;
        this.intent = intent;
        this.callback = callback;

        // Runs in the constructor, so the fields must be set first; the callback may fire before
        // the constructor returns.
        openUri(uri);
    }

    /**
     * Follows the /proc/self/fd link of a read-only descriptor to the file system path behind the
     * URI; throws IOException if either step fails.
     */
    private String getRealPathFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor = this.activity.getContentResolver().openFileDescriptor(uri, "r");

        Path fdPath = Paths.get("/proc/self/fd/" + parcelFileDescriptor.getFd());
        // Resolve the symbolic link on the path
        Path realPath = Files.readSymbolicLink(fdPath);

        String realPathString = String.valueOf(realPath);

        boolean exist = realPath.toFile().exists();
        // For example, "/mnt/user/0/emulated/0/a.txt" becomes "/storage/emulated/0/a.txt", but
        // only when the original path doesn't exist.
        if(!exist && realPathString.startsWith("/mnt/user/0")) {
            // 替换路径，从"/mnt/user/0"为"/storage"
            realPathString = realPathString.replaceFirst("/mnt/user/0", "/storage");
        }

        // Closed only after the link is read; once closed, the fd entry no longer names this file.
        parcelFileDescriptor.close();
        return realPathString;
    }

    /**
     * Tries each suffix of the decoded path that starts at a slash, first as-is and then under
     * external storage; "/x/storage/emulated/0/a.pdf" yields "/storage/emulated/0/a.pdf" on the
     * second try. Returns null if none is readable; a failed decode keeps the raw path.
     */
    private String findExistingPath(Uri uri) {
        String path = uri.getPath();

        try {
            path = URLDecoder.decode(path, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] part = path.split("/");
        File file;
        String newPath;

        //Try all combinations of $Segment/.../.../.../$Segment
        for (int i = 0, pos = 0; i < part.length; i++) {
            pos = path.indexOf("/", pos);
            if (pos == -1)
                break;

            newPath = path.substring(pos);
            file = new File(newPath);

            if (file.exists() && file.canRead())
                return newPath;

            // Step past this slash, or indexOf finds it again and the same suffix repeats.
            pos += 1;
        }

        //Try all combinations of $ExternalStorage/$Segment/.../.../.../$Segment
        for (int i = 0, pos = 0; i < part.length; i++) {
            pos = path.indexOf("/", pos);
            if (pos == -1)
                break;

            newPath = Environment.getExternalStorageDirectory().getPath() + path.substring(pos);
            file = new File(newPath);

            if (file.exists() && file.canRead())
                return newPath;

            pos += 1;
        }

        return null;
    }

    /**
     * An IllegalStateException falls back to findExistingPath; any other exception, such as a null
     * cursor or an empty result, returns null.
     */
    private String queryDataPath(Uri uri) {
        try {
            String[] colName = new String[]{MediaStore.Files.FileColumns.DATA};
            Cursor cursor = this.activity.getContentResolver().query(uri, colName, null, null, null);

            cursor.moveToFirst();

            return cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return findExistingPath(uri);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A missing scheme, or a content path still null below Android O, throws inside the try and
     * leaves uriFile null.
     */
    private void openUri(Uri uri) {
        File uriFile = null;

        try {
            if (uri.getScheme().equals("content")) {
                String path = queryDataPath(uri);

                // when the data column gives no path, resolve the file through its /proc/self/fd symlink
                if (path == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    path = getRealPathFromUri(uri);

                uriFile = new File(path);
            } else {
                uriFile = new File(uri.getPath());
            }
            Log.d("debug ExtLink", "file path: " + uriFile.getPath());
            Log.d("debug ExtLink", "file canRead: " + uriFile.canRead());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (uriFile == null) {
            Toast.makeText(this.activity, R.string.error_msg2, Toast.LENGTH_SHORT).show();
            this.activity.finish();
            return;
        }

        FileEntry fileEntry;

        if (uriFile.canRead()) { // in case of a directly readable file
            fileEntry = new FileItemFactory().buildItemFromFile(uriFile);
        } else {
            // otherwise go through the document provider
            DocumentFile documentFile = DocumentFileHelper.getDocumentFileForPath(activity, uriFile);

            // Falls back to the original URI when no document file maps to the path or it is not
            // writable.
            if (documentFile == null || !documentFile.canWrite()) {
                documentFile = DocumentFile.fromSingleUri(activity, uri);
            }

            if (documentFile.length() == 0 || documentFile.getName() == null) {
                Toast.makeText(this.activity, R.string.error_msg2, Toast.LENGTH_SHORT).show();
                this.activity.finish();
                return;
            }

            if(!documentFile.canRead() && DocumentFileHelper.isUriUnreadable(this.activity, documentFile.getUri())) {
                // save a copy of the file to the Download folder, for further reading
                try {
                    String downloadPath = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS).getPath();
                    File downloadFile = new File(downloadPath + "/" + documentFile.getName());
                    // Canonical paths resolve a provider name like "../x" before the prefix test;
                    // the trailing separator keeps a sibling like "Download2" from passing.
                    String downloadDir = new File(downloadPath).getCanonicalPath() + File.separator;
                    if (!downloadFile.getCanonicalPath().startsWith(downloadDir)) {
                        throw new IOException("Invalid file name: " + documentFile.getName());
                    }
                    try (InputStream in = this.activity.getContentResolver().openInputStream(documentFile.getUri());
                         FileOutputStream fileOutputStream = new FileOutputStream(downloadFile)) {
                        IOUtils.copy(in, fileOutputStream);
                    }
                    fileEntry = new FileItemFactory().buildItemFromFile(downloadFile);
                } catch (IOException e) {
                    Toast.makeText(this.activity, R.string.error_msg2, Toast.LENGTH_SHORT).show();
                    this.activity.finish();
                    return;
                }
            }
            else {
                // external content:// files
                com.zalratec.textclip.etc.FileEntry remoteFile = new com.zalratec.textclip.etc.FileEntry(
                        documentFile.getUri().toString(),
                        uriFile.getPath(),
                        documentFile.getName(),
                        documentFile.length(),
                        true,
                        documentFile.lastModified()
                );
                fileEntry = new FileItemFactory().buildItemFromEntry(remoteFile);
            }
        }

        ListDirItem listItem = new ListDirItem(this.activity, fileEntry);

        // check available memory before opening this file type
        if (listItem.fileType == 0 && !FileUtils.hasEnoughMemory(this.activity, listItem.fileSize)) {
            Toast.makeText(this.activity, R.string.error_msg19, Toast.LENGTH_SHORT).show();
            this.activity.finish();
            return;
        }

        // this file type may ask for a password before it is opened
        if (listItem.fileType == 20) {
            Runnable launch = new Runnable() {
                @Override
                public void run() {
                    if (PdfUtil.unlockWithPassword(activity, listItem.storage, listItem.path, listItem.contentUri, listItem.password)) {
                        launchItem(listItem);
                    } else {
                        Toast.makeText(activity, R.string.error_msg14, Toast.LENGTH_SHORT).show();
                        activity.finish();
                    }
                }
            };

            try {
                if(PdfUtil.needsPassword(this.activity, listItem.storage, listItem.path, listItem.contentUri)) {
                    DialogHelper.SelectListener listener = new DialogHelper.SelectListener() {
                        @Override
                        public void onSelect(int which) {
                            launch.run();
                        }
                    };
                    DialogHelper dialogHelper = new DialogHelper();
                    dialogHelper.showPasswordDialog(this.activity, listItem, listener);
                } else {
                    launch.run();
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                Toast.makeText(this.activity, R.string.error_msg21, Toast.LENGTH_SHORT).show();
                this.activity.finish();
            } catch (IOException ex) {
                ex.printStackTrace();
                Toast.makeText(this.activity, R.string.error_msg14, Toast.LENGTH_SHORT).show();
                this.activity.finish();
            } catch (UnsatisfiedLinkError ex) {
                ex.printStackTrace();
                Toast.makeText(this.activity, R.string.error_msg18, Toast.LENGTH_SHORT).show();
                this.activity.finish();
            }
        } else {
            launchItem(listItem);
        }
    }

    /**
     * setFlags replaces existing flags rather than adding to them.
     */
    private void launchItem(ListDirItem listItem) {
        intent.putExtra("ListDirItem", listItem);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        callback.onReady(intent);
    }
}
