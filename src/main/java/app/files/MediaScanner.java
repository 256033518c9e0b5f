/*
 * Feeds files to the Android media scanner. The constructor starts scanning at once: recursively
 * over every file below root, or, when not recursive, scanning a single file or handling only an
 * empty folder. An empty folder is handled by creating a temporary file in it, scanning it, then
 * deleting it and scanning the path again once the first scan completes.
 */
package app.files;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import app.database.FileUtils;

import java.io.File;
import java.io.IOException;

public class MediaScanner {

    private final Context context;

    public MediaScanner(Context context, File root, boolean recursive) {
        this.context = context;

        if (recursive)
            scanRecursive(root);
        else
            scanEmptyFolder(root);
    }

    public void rescanAfterTempDelete(File root) {
        try {
            // Creates a dot-prefixed file inside root; if root cannot be written, the IOException
            // is only printed and no scan happens.
            File tempFile =  File.createTempFile(".tmp", "", root);
            MediaScannerConnection.scanFile(context, new String[] { tempFile.getAbsolutePath() }, null,
            new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // The delete runs inside the completion callback, after the first scan has
                    // seen the file, and the second scan then finds the path gone.
                    tempFile.delete();
                    MediaScannerConnection.scanFile(context, new String[] { tempFile.getPath() }, null, null);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void scanFile(File file) {
        MediaScannerConnection.scanFile(context, new String[] { file.getPath() }, null, null);
    }

    public void scanRecursive(File root) {
        if (root.isDirectory()) {
            File[] files = root.listFiles();
            // listFiles returns null on an I/O error or when the directory cannot be listed; such
            // folders are skipped.
            if (files == null)
                return;
            // Only empty folders that FileUtils.isInAppStorage accepts get the temp-file rescan;
            // empty folders elsewhere produce no scan.
            if (files.length == 0 && FileUtils.isInAppStorage(context, root.getPath())) {
                rescanAfterTempDelete(root);
            } else {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        scanRecursive(files[i]);
                    } else {
                        scanFile(files[i]);
                    }
                }
            }
        } else {
            scanFile(root);
        }
    }

    public void scanEmptyFolder(File root) {
        if (root.isDirectory()) {
            File[] files = root.listFiles();
            if (files == null)
                return;
            // Unlike scanRecursive, this applies no app-storage check, and a folder with contents
            // gets no scan at all.
            if (files.length == 0) {
                rescanAfterTempDelete(root);
            }
        } else {
            scanFile(root);
        }
    }
}
