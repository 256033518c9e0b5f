package app.database;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import app.files.FileSortComparator;
import app.files.IntHolder;
import app.files.ItemOrderComparator;
import app.files.ItemSortComparator;
import app.files.SupportedFileFilter;
import app.files.SupportedFolderFilter;
import app.files.VisibleFileFilter;
import app.files.VisibleItemFilter;

import com.zalratec.textclip.component.FileEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every builder here fills FileEntry the same way: path gets the path, parentPath the parent,
 * contentUri the entry's uri (null or "" for local files), storage 1 for local files and 4 for
 * document entries, isFile whether it is a file, fileSize the length. Keep the copies below
 * in step.
 */
public class FileItemFactory {

    public FileEntry createItemFromEntry(com.zalratec.textclip.etc.FileEntry file) {
        FileEntry item = new FileEntry();
        item.setFileName(file.getName());
        item.setPath(file.getPath());
        item.setParentPath(file.getParentPath());
        item.setContentUri(file.getUri());
        item.setStorage(4);
        item.setIsFile(file.isFile());
        item.setFileSize(file.getSize());
        // The type is computed from the name and the directory flag, not copied from the source.
        item.setType(FileUtils.getItemType(file.getName(), file.isDirectory()));
        return item;
    }

    public FileEntry createItemFromFile(File file) {
        FileEntry item = new FileEntry();
        item.setFileName(file.getName());
        item.setPath(file.getPath());
        // getParent is null for a path with no separator, so "a.txt" gives a null parentPath.
        item.setParentPath(file.getParent());
        item.setContentUri(null);
        item.setStorage(1);
        item.setIsFile(file.isFile());
        // File.length returns 0 for a file that does not exist and an unspecified value for a
        // directory.
        item.setFileSize(file.length());
        item.setType(FileUtils.getItemType(file.getName(), file.isDirectory()));
        return item;
    }

    public final FileEntry buildItemFromEntry(com.zalratec.textclip.etc.FileEntry file) {
        FileEntry item = new FileEntry();
        item.setFileName(file.getName());
        item.setPath(file.getPath());
        item.setParentPath(file.getParentPath());
        item.setContentUri(file.getUri());
        item.setStorage(4);
        item.setIsFile(file.isFile());
        item.setFileSize(file.getSize());
        item.setType(FileUtils.getItemType(file.getName(), file.isDirectory()));
        return item;
    }

    public final FileEntry buildItemFromFile(File file) {
        FileEntry item = new FileEntry();
        item.setFileName(file.getName());
        item.setPath(file.getPath());
        item.setParentPath(file.getParent());
        item.setContentUri(null);
        item.setStorage(1);
        item.setIsFile(file.isFile());
        item.setFileSize(file.length());
        item.setType(FileUtils.getItemType(file.getName(), file.isDirectory()));
        return item;
    }

    public final ArrayList<FileEntry> listDirectory(IntHolder sortType, String path){
        ArrayList<FileEntry> fileList = new ArrayList<>();

        File directory = new File(path);
        // listFiles returns null when the path is not a readable directory, which yields an empty
        // list.
        File[] subs = directory.listFiles(new VisibleFileFilter());

        if(subs == null)
            return fileList;

        // The first sort orders by sortType.value; Arrays.sort is stable for objects, so items
        // that tie under ItemOrderComparator at the second sort keep this order.
        Arrays.sort(subs, new FileSortComparator(sortType.value));
        FileEntry[] fileEntryList = new FileEntry[subs.length];

        for(int i = 0; i < subs.length; i++){
            FileEntry fileItem = new FileEntry();
            fileItem.setFileName(subs[i].getName());
            fileItem.setPath(subs[i].getPath());
            fileItem.setParentPath(subs[i].getParent());
            // contentUri is "" here, where buildItemFromFile sets null.
            fileItem.setContentUri("");
            fileItem.setStorage(1);
            fileItem.setIsFile(subs[i].isFile());
            fileItem.setFileSize(subs[i].length());
            fileItem.setType(FileUtils.getItemType(subs[i].getName(), subs[i].isDirectory()));
            fileEntryList[i] = fileItem;
        }
        Arrays.sort(fileEntryList, new ItemOrderComparator());

        Collections.addAll(fileList, fileEntryList);
        return fileList;
    }

    public final ArrayList<FileEntry> listRemoteDirectory(Context context, IntHolder sortType, String path) {
        ArrayList<FileEntry> fileList = new ArrayList<>();

        // The tree calls in DocumentsContract need API 21, so older devices get an empty list.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) // lower than android 5.0
            return fileList;

        File uriFile = new File(path);
        Uri uri = DocumentFileHelper.toDocumentUri(uriFile);

        com.zalratec.textclip.etc.FileEntry[] fileArray = DocumentFileHelper.listDocuments(context, path, uri);

        VisibleItemFilter filter = new VisibleItemFilter();
        // The filtered array replaces the full listing, so both the sort and the conversion see
        // only visible entries.
        fileArray = filter.keepVisible(fileArray);

        try {
            // The try block throws no checked exception, so the rethrow compiles without a throws
            // clause; callers see any comparator failure after it is logged.
            Arrays.sort(fileArray, new ItemSortComparator(context, sortType.value));
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        FileEntry[] fileEntryList = new FileEntry[fileArray.length];

        for(int i = 0; i < fileArray.length; i++){
            FileEntry fileItem = new FileEntry();
            fileItem.setFileName(fileArray[i].getName());
            fileItem.setPath(fileArray[i].getPath());
            fileItem.setParentPath(fileArray[i].getParentPath());
            fileItem.setContentUri(fileArray[i].getUri());
            fileItem.setStorage(4);
            fileItem.setIsFile(fileArray[i].isFile());
            fileItem.setFileSize(fileArray[i].getSize());
            fileItem.setType(FileUtils.getItemType(fileArray[i].getName(), fileArray[i].isDirectory()));
            fileEntryList[i] = fileItem;
        }
        Arrays.sort(fileEntryList, new ItemOrderComparator());

        Collections.addAll(fileList, fileEntryList);
        return fileList;
    }

    /**
     * Returns a blank FileEntry, not null, when fileName is missing or is the last file; null only
     * when listFiles fails. With sorted files a, b, c, "b" gives c and "c" gives a blank item.
     */
    public final FileEntry findNextSibling(String path, int sortType, String fileName) {
        File uriFile = new File(path);
        // Siblings come from SupportedFileFilter, not the VisibleFileFilter used for listings, so
        // the next file can differ from the next listed item.
        File[] childFiles = uriFile.listFiles(new SupportedFileFilter());

        if(childFiles == null)
            return null;

        Arrays.sort(childFiles, new FileSortComparator(sortType));
        FileEntry fileItem = new FileEntry();

        // The bound length-1 keeps i+1 in range; the last file is never matched.
        for(int i=0;i<childFiles.length-1;i++) {
            if(fileName.equals(childFiles[i].getName())) {
                File nextFile = childFiles[i+1];
                fileItem.setFileName(nextFile.getName());
                fileItem.setPath(nextFile.getPath());
                fileItem.setParentPath(nextFile.getParent());
                fileItem.setContentUri(null);
                fileItem.setStorage(1);
                fileItem.setIsFile(nextFile.isFile());
                fileItem.setFileSize(nextFile.length());
                fileItem.setType(FileUtils.getItemType(nextFile.getName(), nextFile.isDirectory()));
                break;
            }
        }

        return fileItem;
    }

    public final FileEntry findNextRemoteSibling(android.content.Context context, String path, int sortType, String fileName) {
        File uriFile = new File(path);
        Uri uri = DocumentFileHelper.toDocumentUri(uriFile);

        // Paths with no stored tree yield null instead of a blank item.
        if(uri == null)
            return null;

        com.zalratec.textclip.etc.FileEntry[] fileArray = DocumentFileHelper.listDocuments(context, path, uri);

        SupportedFolderFilter filter = new SupportedFolderFilter();
        com.zalratec.textclip.etc.FileEntry[] fileEntries = filter.keepSupportedFolders(fileArray);

        if(fileEntries == null)
            return null;

        try {
            Arrays.sort(fileEntries, new ItemSortComparator(context, sortType));
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        FileEntry fileItem = new FileEntry();

        // As in findNextSibling, no match or a match on the last entry leaves fileItem blank.
        for(int i=0;i<fileEntries.length-1;i++) {
            if(fileName.equals(fileEntries[i].getName())) {
                com.zalratec.textclip.etc.FileEntry nextEntry = fileEntries[i+1];
                fileItem.setFileName(nextEntry.getName());
                fileItem.setPath(nextEntry.getPath());
                fileItem.setParentPath(nextEntry.getParentPath());
                fileItem.setContentUri(nextEntry.getUri());
                fileItem.setStorage(4);
                fileItem.setIsFile(nextEntry.isFile());
                fileItem.setFileSize(nextEntry.getSize());
                fileItem.setType(FileUtils.getItemType(nextEntry.getName(), nextEntry.isDirectory()));
                break;
            }
        }
        return fileItem;
    }

    public String encrypt(String value, String AESKey) {
        byte[] key = null;
        try {
            // SET THE AES KEY SPEC
            SecretKeySpec secretKeySpec = new SecretKeySpec(AESKey.getBytes(), "AES");
            // SET CYPHER (Singleton Instance)
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // INIT CYPHER
            c.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            // SET VALUE
            key = c.doFinal(value.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        // URL_SAFE alone keeps padding and line wrapping, so the string ends with a newline.
        return new String(Base64.encode(key, Base64.URL_SAFE));
    }
}
