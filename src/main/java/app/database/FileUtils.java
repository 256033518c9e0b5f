/*
 * Static helpers for a file-browsing and reading app. They cover listing storage volumes, copying,
 * moving, deleting and renaming files, scaling page sizes, judging colors and screens, and
 * detecting text charsets. File work goes one of two ways: plain java.io.File calls when a
 * destination type is 1, and document-provider calls through DocumentFileHelper and
 * DocumentsContract when it is 4. Deleting a file also deletes the two shared-preference files
 * whose names buildPrefsName and buildChapterPrefsName derive from its length and name, and
 * removes its MediaStore image records. Paste work runs in order: countPasteItems checks for
 * conflicts, collectSelectedFiles or copySelectedFiles gathers or performs the work, and
 * startPaste chooses between them.
 */
package app.database;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.documentfile.provider.DocumentFile;

import app.files.DirectoryFilter;
import app.files.FileAgeFilter;
import app.files.FileSortComparator;
import app.files.MediaScanner;
import app.model.FitMode;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ibm.icu.text.CharsetDetector;
import com.zalratec.textclip.R;
import com.zalratec.textclip.component.ListDirItem;
import com.zalratec.textclip.etc.ClipEntry;
import com.zalratec.textclip.etc.FileEntry;
import com.zalratec.textclip.etc.PageSize;
import com.zalratec.textclip.etc.StorageFile;
import com.zalratec.textclip.init.AppPaths;
import com.zalratec.textclip.init.AppStorage;
import com.zalratec.textclip.widget.CopyProgressDialog;

import org.apache.commons.io.IOUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * All members are static; the only class-level state is the two extension tables below.
 */
public class FileUtils {

	/**
	 * Suffixes checked by isBookFile, getItemType and stripBookExtension against a lowercased
	 * name, so each entry must stay lowercase.
	 */
	private static final String[] bookExtensions = {".txt", ".epub", ".pdf"};
	/**
	 * Suffixes checked by isImageFile against a lowercased name, so each entry must stay
	 * lowercase.
	 */
	private static final String[] imageExtensions = {".jpg", ".png", ".gif", ".jpeg", ".bmp", ".webp"};

	/**
	 * From API 17, getRealMetrics reports the full physical display, including areas taken by
	 * system bars. Older releases fall back to getMetrics, which reports only the usable area.
	 */
	private static DisplayMetrics getRealDisplayMetrics(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			wm.getDefaultDisplay().getRealMetrics(metrics);
		} else {
			wm.getDefaultDisplay().getMetrics(metrics);
		}
		return metrics;
	}

	/**
	 * Deletes through the document provider, not java.io.File. A FileNotFoundException is printed
	 * and otherwise ignored.
	 */
	public static final void deleteFile(@NonNull Context context, @NonNull String path) {
		DocumentFile docFile = DocumentFileHelper.getDocumentFileForPath(context, new File(path));
		try {
			DocumentsContract.deleteDocument(context.getContentResolver(), docFile.getUri());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Below Android M the legacy scan is used. From M on, /storage is listed directly.
	 */
	public static String[] getStorageDirs(Context context) {
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return getStorageDirsLegacy(context);
		}
		else {
			return getStorageDirsModern(context);
		}
	}
	
	/**
	 * After a successful rename, both the old and the new path go to the media scanner, so the
	 * index drops the old entry and picks up the new one. Nothing is scanned if renameTo fails.
	 */
	public static final void moveFile(@NonNull Context context, @NonNull String srcDir, @NonNull String fileName, @NonNull String newName) {
		StorageFile srcFile = new StorageFile(context, srcDir+"/"+fileName);
		File destFile = new File(srcDir+"/"+newName);
		if (srcFile.renameTo(destFile)) {
			scanFile(context, srcDir +"/"+ fileName, false);
			scanFile(context, srcDir +"/"+ newName, true);
		}
	}
	
	/**
	 * Gathers volume roots in two passes. First it takes each app-specific external directory cut
	 * back to its volume root. Then it adds every readable, non-empty directory accepted by
	 * DirectoryFilter under the top-level folder of primary storage. The LinkedHashSet keeps
	 * first-seen order and drops duplicates.
	 */
	private static String[] getStorageDirsLegacy(Context context) {
		LinkedHashSet<String> internalDir = new LinkedHashSet<>();
		String rawExternalStorage = System.getenv("SECONDARY_STORAGE");
		String rawExternalStorage2 = Environment.getExternalStorageDirectory().getPath();

		File[] files = ContextCompat.getExternalFilesDirs(context, null);
		for (int i = 0; i < files.length; i++) {
			// getExternalFilesDirs can hold null for a volume that is not mounted.
			if (files[i] == null) continue;
			String path = files[i].getPath();
			path = stripAndroidPath(path);

			// Skips the primary external storage, so only secondary volumes come from this pass.
			if (!rawExternalStorage2.equals(path)) {
				internalDir.add(path);
			}
		}
		File root = getRootStorage();
		File[] files2 = root.listFiles(new DirectoryFilter());
		if (files2 != null) {
			for (int i = 0; i < files2.length; i++) {
				// list() is called twice. An entry is kept only when it is readable, listable and
				// has at least one child.
				if (files2[i].canRead() && files2[i].list() != null && files2[i].list().length > 0) {
					internalDir.add(files2[i].getPath());
				}
			}
		}

		return internalDir.toArray(new String[internalDir.size()]);
	}
	
	/**
	 * From Lollipop on, renames through DocumentsContract. On older releases nothing happens.
	 */
	public static final void renameFile(@NonNull Context context, @NonNull String srcDir, @NonNull String fileName, @NonNull String newName) {
		DocumentFile docFile = DocumentFileHelper.getDocumentFileForPath(context, new File(srcDir + "/" + fileName));
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				DocumentsContract.renameDocument(context.getContentResolver(), docFile.getUri(), newName);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private static String[] getStorageDirsModern(Context context) {
		LinkedHashSet<String> internalDir = new LinkedHashSet<>();
		String rawExternalStorage2 = Environment.getExternalStorageDirectory().getPath();

		File[] files = ContextCompat.getExternalFilesDirs(context, null);
		for (int i = 0; i < files.length; i++) {
			if (files[i] == null) continue;
			addRealPath(files[i], rawExternalStorage2, internalDir);
		}
		File root = new File("/storage");
		File[] files2 = root.listFiles();
		if (files2 != null) {
			for (int i = 0; i < files2.length; i++) {
				File f = files2[i];
				// This one entry is skipped by exact path match.
				if (f.getPath().equals("/storage/enc_emulated")) continue;
				if (!f.canRead()) continue;
				if (f.list() == null) continue;
				internalDir.add(f.getPath());
			}
		}

		return internalDir.toArray(new String[internalDir.size()]);
	}

	/**
	 * Adds the volume root of f unless f is unreadable or its root is the primary external storage
	 * path.
	 */
	private static final void addRealPath(File f, String rawExternalStorage, LinkedHashSet<String> internalDir) {
		if (!f.canRead()) return;
		String path = f.getPath();
		path = stripAndroidPath(path);
		if (!rawExternalStorage.equals(path)) {
			internalDir.add(path);
		}
	}

	/**
	 * Both preference names depend on file.length(), so they must be built before the file is
	 * deleted; a missing file reports length 0. The "../shared_prefs" path goes from the app's
	 * files directory to its sibling preferences directory.
	 */
	public static final void deleteCacheFile(@NonNull Context context, @NonNull File file) {
		String pref = buildPrefsName(file.length(), file.getName());
		new File(context.getFilesDir(), "../shared_prefs/" + pref + ".xml").delete();

		pref = buildChapterPrefsName(file.length(), file.getName());
		new File(context.getFilesDir(), "../shared_prefs/" + pref + ".xml").delete();
		
		file.delete();
	}

	/**
	 * Returns the first key that is a path ancestor of targetKey or equal to it. A trailing slash
	 * is added to both sides before startsWith, so key "/storage/sd" matches "/storage/sd/books"
	 * but not "/storage/sd2". The returned value is the key as stored, without the added slash.
	 * HashMap order is unspecified, so when several keys match, which one comes back is not
	 * defined. A null targetKey throws.
	 */
	public static @Nullable String findMatchingKey(@NonNull HashMap<String, ?> hash, String targetKey) {
		if (!targetKey.endsWith("/")) {
			targetKey = targetKey + "/";
		}
		Set<String> keySet = hash.keySet();
		
		String[] keys = keySet.toArray(new String[keySet.size()]);
		
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			if (!key.endsWith("/")) {
				key = key + "/";
			}
			if (targetKey.startsWith(key)) {
				return keys[i];
			}
		}
		return null;
	}

	/**
	 * checkedItems maps positions in infos to checked flags. Only entries whose flag is true are
	 * expanded, and all results go into one shared list.
	 */
	public static final ArrayList<ClipEntry> collectSelectedFiles(String srcDir, ArrayList<ListDirItem> infos, SparseBooleanArray checkedItems, boolean overwrite) {
		ArrayList<ClipEntry> dest = new ArrayList<>();

		for (int i = 0; i < checkedItems.size(); i++) {
			if (checkedItems.valueAt(i)) {
				int index = checkedItems.keyAt(i);
				dest = collectFiles(infos.get(index).path, srcDir, infos.get(index).fileName, overwrite, dest);
			}
		}
		return dest;
	}
	
	/**
	 * Mount points come from MountPointReader. Each is logged at debug level, and duplicates are
	 * dropped in their first-seen order.
	 */
	public static String[] getStoragePaths(Context context) {
		LinkedHashSet<String> set = new LinkedHashSet<>();
		List<String> mountedPaths;
		mountedPaths = MountPointReader.listExternalVolumes();
		for (int i = 0; i < mountedPaths.size(); i++) {
			Log.d("debug StorageInfo", mountedPaths.get(i));
		}
		set.addAll(mountedPaths);
		return set.toArray(new String[set.size()]);
	}

	/**
	 * Runs only on Android N and later; on older releases the loop does nothing. Each item's
	 * exception is caught on its own, so one failure does not stop the rest. A positive fileCount
	 * sends each item through copyDocumentTree; zero sends it straight to moveDocument.
	 */
	private static final void copySelectedFiles(Context context, int opType, String srcDir, ArrayList<ListDirItem> infos, SparseBooleanArray checkedItems, boolean overwrite, int fileCount) {
		for (int i = 0; i < checkedItems.size(); i++) {
			if (checkedItems.valueAt(i)) {
				int index = checkedItems.keyAt(i);
				try {
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						if (fileCount > 0) {
							copyDocumentTree(context, infos.get(index).path, srcDir, infos.get(index).fileName, overwrite);
						} else {
							moveDocument(context, infos.get(index).path, srcDir, infos.get(index).fileName, overwrite);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Example: length 2048 with a name whose hashCode is -51 gives "2048_-51". The hash can be
	 * negative, so the minus sign can appear in the name.
	 */
	public static String buildPrefsName(long id, String filePath) {
		return String.valueOf(id) + "_" + String.valueOf(filePath.hashCode());
	}

	/**
	 * Flattens a copy of srcPath into ClipEntry records and appends them to the given list, which
	 * is also returned. A directory adds a type-0 entry for its destination only when that
	 * destination does not exist yet. Its children are added recursively, then a type-2 entry
	 * holding the source directory path. That puts a directory's creation before its contents and
	 * the type-2 record after them. Files are added by addFileItem as type 1.
	 */
	private static final ArrayList<ClipEntry> collectFiles(String srcPath, String destPath, String destName, boolean overwrite, ArrayList<ClipEntry> files) {
		File srcFile = new File(srcPath);
		if (!srcFile.exists()) {
			return files;
		}
		if (srcFile.isFile()) {
			files = addFileItem(srcPath, destPath, destName, overwrite, files);
		}
		if (srcFile.isDirectory()) {
			File destFile = new File(destPath + "/" + destName);
			if (!destFile.exists()) {
				files.add(new ClipEntry(0, destFile.getName(), destFile.getPath(), null));
			}
			File[] innerFiles = srcFile.listFiles();
			// An unlistable directory keeps its type-0 entry but gets no children and no type-2
			// entry.
			if (innerFiles == null)
				return files;
			for (int i = 0; i < innerFiles.length; i++) {
				if (innerFiles[i].isDirectory()) {
					files = collectFiles(innerFiles[i].getAbsolutePath(), destPath + "/" + destName, innerFiles[i].getName(), overwrite, files);
				} else {
					files = addFileItem(innerFiles[i].getAbsolutePath(), destPath + "/" + destName, innerFiles[i].getName(), overwrite, files);
				}
			}
			files.add(new ClipEntry(2, srcFile.getName(), srcFile.getPath(), null));
		}
		return files;
	}

	/**
	 * Same key as buildPrefsName with a "ch_" prefix, so a file's two preference names never
	 * collide.
	 */
	public static String buildChapterPrefsName(long id, String filePath) {
		return ("ch_" + buildPrefsName(id, filePath));
	}

	/**
	 * Despite the walk being a copy, every file is handed to moveDocument. A source directory is
	 * deleted only when a fresh listing after the loop finds it empty. If any child was skipped,
	 * for example because it already existed and overwrite is false, the source directory stays.
	 */
	private static final void copyDocumentTree(Context context, String srcPath, String destPath, String destName, boolean overwrite)
			throws FileNotFoundException  {
		File srcFile = new File(srcPath);
		DocumentFile fcFile = DocumentFileHelper.getDocumentFileForPath(context, srcFile);
		if (!fcFile.exists()) {
			return;
		}
		if (fcFile.isFile()) {
			moveDocument(context, srcPath, destPath, destName, overwrite);
		}
		if (fcFile.isDirectory()) {
			DocumentFile destFile = DocumentFileHelper.getDocumentFileForPath(context, new File(destPath+"/"+destName));
			// A missing destination directory is created as a document-provider directory under
			// destPath before its children are moved into it.
			if (destFile == null || !destFile.exists()) {
				Uri parentUri = DocumentFileHelper.toDocumentUri(new File(destPath));
				DocumentsContract.createDocument(context.getContentResolver(), parentUri, "vnd.android.document/directory", destName);
			}
			FileEntry[] infos = DocumentFileHelper.listDocuments(context, srcFile.getPath(), fcFile.getUri());
			for (int i = 0; i < infos.length; i++) {
				if (infos[i].isDirectory()) {
					copyDocumentTree(context, infos[i].getPath(), destPath+"/"+destName, infos[i].getName(), overwrite);
				} else {
					moveDocument(context, infos[i].getPath(), destPath+"/"+destName, infos[i].getName(), overwrite);
				}
			}
			if (DocumentFileHelper.listDocuments(context, srcFile.getPath(), fcFile.getUri()).length == 0) {
				fcFile.delete();
			}
		}
	}

	/**
	 * Returns 0 for a directory, 2 for a book file (.txt, .epub or .pdf, any case) and 4 for
	 * anything else.
	 */
	public static int getItemType(String rawPath, boolean isDir) {
		if (isDir) {
			return 0;
		}
		else {
			if (isBookFile(rawPath)) {
				return 2;
			}
			return 4;
		}
	}

	/**
	 * destType 1 hands the whole job to CopyProgressDialog. destType 4 copies or moves on the
	 * calling thread, then sends an empty message 0 to the handler if one was given. Any other
	 * destType does nothing.
	 */
	public static final void startPaste(Context context, int destType, String srcDir, String destDir, ArrayList<ListDirItem> infos, SparseBooleanArray checkedItems, boolean overwrite, int fileCount, Handler hand) {
		if (destType == 1) {
			new CopyProgressDialog(context, srcDir, destDir, infos, checkedItems, overwrite, hand);
		} else if (destType == 4) {
			copySelectedFiles(context, destType, destDir, infos, checkedItems, overwrite, fileCount);
			if (hand != null) {
				hand.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * size is the running total passed in; child directories start their own total at 0, which is
	 * then added. A missing directory returns size unchanged.
	 */
	public static long getDirSize(File fileDir, long size) {
		if (!fileDir.exists()) {
			return size;
		}
		File[] innerFiles = fileDir.listFiles();
		for (int i = 0; i < innerFiles.length; i++) {
			size += innerFiles[i].isDirectory() ? getDirSize(innerFiles[i], 0) : innerFiles[i].length();
		}
		return size;
	}

	/**
	 * With overwrite false, a file whose destination already exists is left out of the list.
	 */
	private static final ArrayList<ClipEntry> addFileItem(String srcPath, String destPath, String destName, boolean overwrite, ArrayList<ClipEntry> files) {
		File srcFile = new File(srcPath);
		if (!srcFile.exists()) {
			return files;
		}
		if (!overwrite) {
			File destFile = new File(destPath+"/"+destName);
			if (destFile.exists()) {
				return files;
			}
		}
		files.add(new ClipEntry(1, destName, srcPath, destPath+"/"+destName));
		return files;
	}

	/**
	 * Keeps only the first path segment of primary storage. For example "/storage/emulated/0"
	 * splits into "", "storage", "emulated", "0", and index 1 gives "/storage".
	 */
	public static File getRootStorage() {
		String defaultExternalStorage = Environment.getExternalStorageDirectory().getPath();
		String[] defaultExternalStoragePaths = defaultExternalStorage.split("/");
		return new File("/" + defaultExternalStoragePaths[1]);
	}

	/**
	 * Moves a single document. A missing source leaves it untouched. An existing destination stops
	 * the move when overwrite is false and is deleted first when it is true. The provider move
	 * needs the source's parent URI as well as the target directory URI. Any exception is printed
	 * and swallowed.
	 */
	private static final void moveDocument(Context context, String srcPath, String destPath, String destName, boolean overwrite) {
		File srcFile = new File(srcPath);
		DocumentFile fcFile = DocumentFileHelper.getDocumentFileForPath(context, srcFile);
		if (fcFile == null) {
			return;
		}
		if (!fcFile.exists()) {
			return;
		}
		DocumentFile destFile = DocumentFileHelper.getDocumentFileForPath(context, new File(destPath+"/"+destName));
		if (destFile != null && destFile.exists()) {
			if (!overwrite) {
				return;
			} else {
				destFile.delete();
			}
		}
		try {
			Uri fcUri = DocumentFileHelper.toDocumentUri(srcFile.getParentFile());
			Uri destUri = DocumentFileHelper.toDocumentUri(new File(destPath));
			DocumentsContract.moveDocument(context.getContentResolver(), fcFile.getUri(), fcUri, destUri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the two preference files keyed by fileSize and filePath. The callers in this class
	 * pass a bare file name as filePath, so the key must be built the same way everywhere.
	 */
	public static void deletePrefs(Context context, long fileSize, String filePath) {
		String pref = buildPrefsName(fileSize, filePath);
		new File(context.getFilesDir(), "../shared_prefs/" + pref + ".xml").delete();

		pref = buildChapterPrefsName(fileSize, filePath);
		new File(context.getFilesDir(), "../shared_prefs/" + pref + ".xml").delete();
	}
	
	/**
	 * 0 and 100 come back without decimals; any other value has two, formatted for the default
	 * locale. Example: 12.5 gives "12.50".
	 */
	public static String formatPercent(float percent) {
		if (percent == 0) {
			return "0";
		} else if (percent == 100) {
			return "100";
		} else {
			return String.format("%.2f", percent);
		}
	}
	
	public static int getScreenHeight(Context mContext) {
		DisplayMetrics dm = getRealDisplayMetrics(mContext);
		return dm.heightPixels;
	}

	/**
	 * Walks the tree and removes only the preference files tied to each file and to the target
	 * itself. The files and directories on disk are left in place.
	 */
	public static final void deleteFileRecursive(@NonNull Context context, @NonNull String filePath) {
		File target = new File(filePath);
		if (!target.exists()) return;
	
		if (target.isDirectory()) {
			File[] files = target.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteFileRecursive(context, files[i].getAbsolutePath());
					} else {
						deletePrefs(context, files[i].length(), files[i].getName());
					}
				}
			}
		}
		deletePrefs(context, target.length(), target.getName());
	}

	public static int getScreenWidth(Context mContext) {
		DisplayMetrics dm = getRealDisplayMetrics(mContext);
		return dm.widthPixels;
	}
	
	/**
	 * Document-provider version of deleteFileRecursive. For files it uses each entry's reported
	 * size; for the target it uses docFile.length(). It also removes only preference files.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static final void deleteDocumentRecursive(@NonNull Context context, @NonNull String filePath) {
		File target = new File(filePath);
		DocumentFile docFile = DocumentFileHelper.getDocumentFileForPath(context, target);
		if (!docFile.exists()) return;

		if (docFile.isDirectory()) {
			FileEntry[] files = DocumentFileHelper.listDocuments(context, target.getParent(), docFile.getUri());
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDocumentRecursive(context, files[i].getPath());
				} else {
					deletePrefs(context, files[i].getSize(), files[i].getName());
				}
			}
		}
		deletePrefs(context, docFile.length(), docFile.getName());
	}

	/**
	 * Cuts a path back to the part before "/Android". For example
	 * "/storage/sdcard1/Android/data/x/files" gives "/storage/sdcard1". The match must not be at
	 * index 0, so a path that starts with "/Android" is returned unchanged.
	 */
	private static String stripAndroidPath(String path) {
		int splitPos = path.indexOf("/Android");
		if (splitPos > 0) {
			path = path.substring(0, splitPos);
		}	
		return path;
	}

	/**
	 * Builds a MediaScanner for the path. The object is not kept, so the scan work happens inside
	 * that class.
	 */
	public static void scanFile(@NonNull Context context, @NonNull final String filePath, boolean incremental) {
		File file = new File(filePath);
		new MediaScanner(context, file, incremental);
	}

	/**
	 * The last path component is treated as a volume UUID. After Android M it is matched against
	 * each StorageVolume's UUID, and the volume's description is returned. On M and earlier, a
	 * name containing "usb", "otg" or "udisk" in any case gives "Usb Memory". Every other case
	 * falls back to "External Memory".
	 */
	public static String getVolumeLabel(@NonNull Context context, @Nullable String filePath) {
		File dirFile = new File(filePath);
		String uuid = dirFile.getName();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			List<StorageVolume> storageVolumes = sm.getStorageVolumes();
			for (int i = 0; i < storageVolumes.size(); i++) {
				StorageVolume volume = storageVolumes.get(i);
				if (uuid.equals(volume.getUuid())) {
					return volume.getDescription(context);
				}
			}
		}
		else {
			String lowerUuid = uuid.toLowerCase();
			if (lowerUuid.contains("usb") || lowerUuid.contains("otg") || lowerUuid.contains("udisk")) {
				return "Usb Memory";
			}
		}
		return "External Memory";
	}
	
	/**
	 * Returns "Read-only" only when srcPath is not writable and no userPath is given; otherwise it
	 * returns an empty string.
	 */
	public static String getWritableHint(@Nullable String srcPath, @Nullable String userPath) {
		File srcFile = new File(srcPath);
		if (!srcFile.canWrite()) {
			if (userPath != null) {
				return "";
			}
			return "Read-only";
		}
		return "";
	}
	
	/**
	 * Inserts the current time in milliseconds before the extension. For example "notes.txt"
	 * becomes "notes(<millis>).txt". The dot must not be at index 0, so ".hidden" becomes
	 * ".hidden(<millis>)".
	 */
	public static final String addTimestamp(String fileName) {
		int dotPos = fileName.lastIndexOf(".");
		String ext = "";
		if (dotPos > 0) {
			ext = fileName.substring(dotPos);
			fileName = fileName.substring(0, dotPos);
		}
		return fileName+"("+System.currentTimeMillis()+")"+ext;
	}
	
	/**
	 * A system font with that name wins over one in the app's font directory. fontPath is appended
	 * straight onto getFontDir's result without a separator. Returns null when neither file
	 * exists.
	 */
	public static Typeface loadTypeface(Activity activity, String fontPath) {
		Typeface typeface = null;
		File systemFont = new File("/system/fonts/"+fontPath);
		File userFont = new File(AppPaths.getFontDir(activity)+fontPath);
		if (systemFont.isFile() && systemFont.exists()) {
			typeface = Typeface.createFromFile(systemFont);
		}
		else if (userFont.isFile() && userFont.exists()) {
			typeface = Typeface.createFromFile(userFont);
		}
		
		return typeface;
	}

	/**
	 * resolveAttribute is called with resolveRefs true, so references are followed. data then
	 * holds the final value, such as a packed color.
	 */
	public static int getThemeAttrData(@NonNull Context context, int attrId) {
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(attrId, typedValue, true);
		return typedValue.data;
	}
	
	/**
	 * Same lookup, but returns resourceId, which is 0 when the attribute resolved to a plain value
	 * rather than a resource.
	 */
	public static int getThemeAttrResourceId(@NonNull Context context, int attrId) {
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(attrId, typedValue, true);
		return typedValue.resourceId;
	}

	/**
	 * calculateLuminance gives 0 for black and 1 for white. Mid gray 0x808080 is about 0.216, so
	 * it counts as dark here.
	 */
	public static final boolean isDarkColor(int color) {
		boolean isDarkColor = ColorUtils.calculateLuminance(color) < 0.3;
		return isDarkColor;
	}

	/**
	 * Compares after scaling by 100 and flooring, so 1.231 and 1.239 both become 123 and count as
	 * equal.
	 */
	public static boolean isSameCentiValue(float value1, float value2) {
		return Math.floor(value1 * 100) == Math.floor(value2 * 100);
	}

	/**
	 * destType 1 checks with java.io.File; destType 4 asks the document provider. Any other type
	 * returns false.
	 */
	public static boolean fileExists(Context context, int destType, String filePath) {
		if (destType == 1) {
			return new File(filePath).exists();
		}
		else if (destType == 4) {
			DocumentFile docFile = DocumentFileHelper.getDocumentFileForPath(context, new File(filePath));
			if (docFile == null) return false;
			return docFile.exists();
		}
		return false;
	}

	public static boolean mapHasKey(HashMap<String,?> fileSet, String key) {
		return fileSet.containsKey(key);
	}


	/**
	 * A null path or "/" shows the cannot-write message. A path that cannot be executed, or whose
	 * list() returns null, shows the cannot-open message. Each failure returns false.
	 */
	public static final Boolean checkExecutable(Context context, String nonNullPath) {
		if (nonNullPath == null) {
			showCannotWriteToast(context);
			return false;
		}
		else {
			if (nonNullPath.equals("/")) {
				showCannotWriteToast(context);
				return false;
			}
			else {
				File f = new File(nonNullPath);
				if (!f.canExecute()) {
					showCannotOpenToast(context);
					return false;
				}
				else if (f.list() == null) {
					showCannotOpenToast(context);
					return false;
				}
			}
		}
		return true;
	}

	public  static final boolean isImageFile(String f) {
		try {
			String fname = f.toLowerCase();
			for (int i = 0; i < imageExtensions.length; i++) {
				String me = imageExtensions[i];
				if (fname.endsWith(me)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
		
	/**
	 * Same null and "/" checks as checkExecutable, but access is judged through the document
	 * provider. A missing DocumentFile, a nonexistent document or an unwritable one each shows the
	 * cannot-open message.
	 */
	public static final Boolean checkWritable(Context context, String nonNullPath) {
		if (nonNullPath == null) {
			showCannotWriteToast(context);
			return false;
		}
		else
		{
			if (nonNullPath.equals("/")) {
				showCannotWriteToast(context);
				return false;
			}
			else {
				DocumentFile docFile = DocumentFileHelper.getDocumentFileForPath(context, new File(nonNullPath));
				if (docFile == null) {
					showCannotOpenToast(context);
					return false;
				}
				else {
					if (!docFile.exists()) {
						showCannotOpenToast(context);		
						return false;
					}
					else if (!docFile.canWrite()) {
						showCannotOpenToast(context);			
						return false;
					}
				}
			}
		}
		return true;
	}
	
	private static void showCannotWriteToast(Context context) {
		Toast.makeText(context, R.string.error_msg5, Toast.LENGTH_SHORT).show();
	}

	private static void showCannotOpenToast(Context context) {
		Toast.makeText(context, R.string.error_msg2, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Uses contains, not startsWith, so the path matches if it holds the primary storage path, the
	 * app's data directory (the parent of its files directory) or the parent of any app external
	 * cache directory anywhere in it.
	 */
	public static boolean isInAppStorage(Context context, String path) {
		String defaultExternalStorage = Environment.getExternalStorageDirectory().getPath();
		if (path.contains(defaultExternalStorage)) {
			return true;
		}
		else {
			String internalStorage = context.getFilesDir().getParent();
			if (path.contains(internalStorage)) {
				return true;
			}
			else {
				// getExternalCacheDirs can hold null for an unmounted volume; those entries are
				// skipped.
				File[] files = context.getExternalCacheDirs();
				for (int i = 0; i < files.length; i++) {
					if (files[i] != null) {
						if (path.contains(files[i].getParent())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	public static String[] concatArrays(String[] arr1, String[] arr2) {
		String[] newdata = new String[arr1.length + arr2.length];	
		System.arraycopy(arr1, 0, newdata, 0, arr1.length);	
		System.arraycopy(arr2, 0, newdata, arr1.length, arr2.length);
		return newdata;
	}

	/**
	 * True only above 0.7 luminance, a stricter bound than isLightColor's 0.5. A color between the
	 * two counts as light but not bright.
	 */
	public static final boolean isBrightColor(int color) {
		boolean isBrightColor = ColorUtils.calculateLuminance(color) > 0.7;
		return isBrightColor;
	}

	public static final boolean isBookFile(String f) {
		try {
			String fname = f.toLowerCase();
			for (int i = 0; i < bookExtensions.length; i++) {
				String me = bookExtensions[i];
				if (fname.endsWith(me)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static final boolean isLightColor(int color) {
		boolean isLightColor = ColorUtils.calculateLuminance(color) > 0.5;
		return isLightColor;
	}

	/**
	 * Anything under 20 MiB (20 × 1024 × 1024 bytes) passes without a query. Larger sizes must be
	 * below one fiftieth of available memory: with 2,000,000,000 bytes free the limit is
	 * 40,000,000, so a 30,000,000-byte file passes.
	 */
	public static boolean hasEnoughMemory(Context context, long fileSize) {
		if (fileSize < 20971520) { // 20M
			return true;
		}
		ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		long memSize = memInfo.availMem / 50;

		if (fileSize < memSize) return true;

		return false;
	}

	/**
	 * A plain substring test against every name held by AppStorage. One match is enough.
	 */
	public static boolean containsFilterKeyword(String filePath) {
		HashSet<String> filterMatches = AppStorage.getInstance().getNames();
		List<String> rules = new ArrayList<>(filterMatches);
		for (int i = 0; i < rules.size(); i++) {
			if (filePath.contains(rules.get(i))) {
				return true;
			}
		}
		return false;
	}

	// True when the usable display is smaller than the real one, or, up to API 17, when there is no
	// permanent menu key
	public static boolean hasNavigationBar(Activity activity) {
		boolean hasNavigationBar = false;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Display display = activity.getWindowManager().getDefaultDisplay();
        	DisplayMetrics dm = new DisplayMetrics();
			display.getRealMetrics(dm);
			
			int displayHeight = dm.heightPixels;
			int displayWidth = dm.widthPixels;

			display.getMetrics(dm);
			
			int contentHeight = dm.heightPixels;
			int contentWidth = dm.widthPixels;
			if ((displayHeight != contentHeight) || (displayWidth != contentWidth)) {
				hasNavigationBar = true;
			}
		} else {
			hasNavigationBar = !ViewConfiguration.get(activity).hasPermanentMenuKey();
		}
		
		return hasNavigationBar;
	}
	
	/**
	 * Checks for a system feature that the package manager reports.
	 */
	public static boolean isArcDevice(Context mContext) {
		if (mContext.getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) {
			return true;
		}
		return false;
	}
	
	public static boolean hasStoragePermission(Context mContext) {
		return (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
	}
	
	/**
	 * Both desk and television UI modes count.
	 */
	public static boolean isTvMode(Context context) {
		UiModeManager mode = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (mode.getCurrentModeType() == Configuration.UI_MODE_TYPE_DESK) {
            return true;
        }
        if (mode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
		return false;
    }
	
	/**
	 * Returns 1 when destPath/destName already exists and 0 otherwise; srcPath is not consulted.
	 */
	public static final int countExisting(String srcPath, String destPath, String destName) {
        File destFile = new File(destPath+"/"+destName);
        if (!destFile.exists()) {
            return 0;
        }
        return 1;
    }

	/**
	 * True for the primary external storage path itself, or for any path stored as a key in
	 * AppStorage's entries.
	 */
	public static boolean isStorageRoot(String filePath) {
		String defaultExternalStorage = Environment.getExternalStorageDirectory().getPath();
		if (defaultExternalStorage.equals(filePath)) {
			return true;
		}
		AppStorage srInfo = AppStorage.getInstance();
		HashMap<String,String> volumeUuids = srInfo.getEntries();
		if (volumeUuids.containsKey(filePath)) {
			return true;
		}
		return false;
	}

	/**
	 * Counts how many files in the source tree already have a file or directory at their matching
	 * destination. Directories themselves add nothing, and each subdirectory starts its own count
	 * at 0. Unlistable directories add nothing.
	 */
	public static final int countFiles(String srcPath, String destPath, String destName, int fileCount) {
        File srcFile = new File(srcPath);
        if (srcFile.isFile()) {
            fileCount += countExisting(srcPath, destPath, destName);
        }
        if (srcFile.isDirectory()) {
			File[] files = srcFile.listFiles();
			if (files == null)
				return fileCount;
            for (int i = 0; i < files.length; i++) {
                fileCount += files[i].isDirectory() ? countFiles(files[i].getAbsolutePath(), destPath+"/"+destName, files[i].getName(), 0) : countExisting(files[i].getAbsolutePath(), destPath+"/"+destName, files[i].getName());
            }
        }
        return fileCount;
    }

	// Returns the text unchanged when it contains only spaces
	public static CharSequence trimLeadingSpaces(CharSequence charSequence) {
        int start = 0;
        for (int i = 0; i < charSequence.length(); i++) {
            // Only the space character counts; tabs and other whitespace stop the scan.
            if (charSequence.charAt(i) != ' ') {
                start = i;
                break;
            }
        }
        return charSequence.subSequence(start, charSequence.length());
    }

	/**
	 * Document-provider version of countFiles. It returns the number of files under srcPath whose
	 * matching destination document already exists.
	 */
	private static final int countDocuments(Context context, String srcPath, String destPath, String destName, int fileCount) {
		File srcFile = new File(srcPath);
		DocumentFile fcFile = DocumentFileHelper.getDocumentFileForPath(context, srcFile);

		if (fcFile.isFile()) {
			fileCount += documentExists(context, srcPath, destPath, destName);
		}

		if (fcFile.isDirectory()) {
			FileEntry[] files = DocumentFileHelper.listDocuments(context, srcFile.getPath(), fcFile.getUri());
			for (int i = 0; i < files.length; i++) {
                // As in copyDocumentTree, isDirectory() decides whether a child entry is recursed
                // into.
                fileCount += files[i].isDirectory() ? countDocuments(context, files[i].getPath(), destPath+"/"+destName, files[i].getName(), 0) : documentExists(context, files[i].getPath(), destPath+"/"+destName, files[i].getName());
			}
		}
		return fileCount;
	}

	/**
	 * Compares aspect ratios to decide which side is fixed. Example: source 1000x500 (ratio 2.0)
	 * into target 800x600 (ratio 1.33). Since 2.0 ≥ 1.33, width stays 800 and height becomes 800 /
	 * 2.0 = 400, giving 800x400.
	 */
	private static PageSize fitInside(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight)
		{
			float ras = (float) sourceWidth / sourceHeight;
			float tas = (float) targetWidth / targetHeight;
			if (ras >= tas) {
				targetHeight = (int) (targetWidth / ras);
			} else {
				targetWidth = (int) (targetHeight * ras);
			}
			return new PageSize(targetWidth, targetHeight);
		}

		/**
		 * Returns -1 when an item would be pasted onto itself, and -2 when the destination is
		 * inside a selected source directory. For example, source "/a/b" and destination "/a/b/c"
		 * give "/a/b/c/" starting with "/a/b/". Otherwise it returns the total number of files
		 * that already exist at the destination. Checks run item by item, so an earlier item's
		 * count is dropped if a later one returns -1 or -2.
		 */
		public static final int countPasteItems(Context context, int destType, String destPath, ArrayList<ListDirItem> infos, SparseBooleanArray checkedItems) {
			int total = 0;
			for (int i = 0; i < checkedItems.size(); i++) {
				if (checkedItems.valueAt(i)) {
					int index = checkedItems.keyAt(i);
					String srcDir = infos.get(index).path;
					String srcName = infos.get(index).fileName;
					if ((destPath + "/" + srcName).equals(srcDir)) {
						return -1;
					}
					if ((destPath + "/").startsWith(srcDir + "/")) {
						return -2;
					}
					int fileCount = 0;
					// Type 4 counts only on Lollipop and later; on earlier releases these items
					// add 0.
					if (destType == 1) {
						fileCount = countFiles(srcDir, destPath, srcName, 0);
					}
					else if (destType == 4) {
						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								fileCount = countDocuments(context, srcDir, destPath, srcName, 0);
						}
					}
					total += fileCount;
				}
			}
			return total;
		}

		/**
		 * Keeps the target height and derives width from the source ratio. For example, 1000x500
		 * at height 300 gives 600x300.
		 */
		private static PageSize sizeForHeight(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight)
		{
			return new PageSize((int) (targetHeight * ((float) sourceWidth / sourceHeight)), targetHeight);
		}

	/**
	 * Returns 1 when the destination document exists and 0 otherwise; srcPath is unused in the
	 * check.
	 */
	private static final int documentExists(Context context, String srcPath, String destPath, String destName) {
		DocumentFile destFile = DocumentFileHelper.getDocumentFileForPath(context, new File(destPath + "/" + destName));
		if (!destFile.exists()) {
			return 0;
		}
		return 1;
	}

	/**
	 * WIDTH needs only a nonzero target width and HEIGHT only a nonzero height. Any other mode
	 * needs both and fits the source inside the target box.
	 */
	public static PageSize calcScaledSize(FitMode fitMode, int sourceWidth, int sourceHeight, int targetWidth, int targetHeight)
	{
		if (fitMode == FitMode.WIDTH) {
			if (targetWidth == 0) throw new RuntimeException("viewWidth is zero");
		}
		else if (fitMode == FitMode.HEIGHT) {
			if (targetHeight == 0) throw new RuntimeException("viewHeight is zero");
		}
		else if (targetWidth == 0 || targetHeight == 0) {
			throw new RuntimeException("viewWidth, viewHeight is zero");
		}
		if (fitMode == FitMode.WIDTH) {
			return sizeForWidth(sourceWidth, sourceHeight, targetWidth, targetHeight);
		}

		if (fitMode == FitMode.HEIGHT) {
			return sizeForHeight(sourceWidth, sourceHeight, targetWidth, targetHeight);
		}

		return fitInside(sourceWidth, sourceHeight, targetWidth, targetHeight);
	}

	/**
	 * Wraps each pattern in single quotes and joins them with commas. For example, ["*.txt",
	 * "*.pdf"] gives "'*.txt','*.pdf'". An empty array gives "".
	 */
	public static String joinQuoted(String[] patterns) {
		StringBuilder sb = new StringBuilder();
		for (String pattern : patterns) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append("'").append(pattern).append("'");
		}
		return sb.toString();
	}
	/**
	 * Keeps the target width and derives height from the source ratio. For example, 1000x500 at
	 * width 800 gives 800x400.
	 */
	private static PageSize sizeForWidth(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight)
		{
			return new PageSize(targetWidth, (int) (targetWidth / ((float) sourceWidth / sourceHeight)));
		}

	/**
	 * The rewind is required: copyPixelsToBuffer leaves the buffer position at its end, and
	 * copyPixelsFromBuffer reads from the current position. The new bitmap has the same size and
	 * config as the source.
	 */
	public static Bitmap copyBitmap(Bitmap source) {
		ByteBuffer buffer = ByteBuffer.allocate(source.getByteCount());
		source.copyPixelsToBuffer(buffer);
		buffer.rewind();
		Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
		bitmap.copyPixelsFromBuffer(buffer);
		return bitmap;
	}

	public static final String formatFileSize(Context context, long fileSize) {
		return Formatter.formatShortFileSize(context, fileSize);
	}

	/**
	 * Every span type is copied from the whole of span onto offset 0 of the new text. replaceText
	 * must be long enough to cover each span's range, or setting a span throws.
	 */
	public static SpannableString copySpans(SpannableString span, CharSequence replaceText) {
		SpannableString newSpan = new SpannableString(replaceText);
		TextUtils.copySpansFrom(span, 0, span.length(), Object.class, newSpan, 0);
		return newSpan;
	}

	/**
	 * Matches book suffixes in any case and cuts at that position in the original string, so
	 * "Novel.TXT" becomes "Novel". A name that is only the suffix, such as ".txt", is returned
	 * unchanged.
	 */
	public static final String stripBookExtension(String f) {
		String fname = f.toLowerCase();
		for (int i = 0; i < bookExtensions.length; i++) {
			String me = bookExtensions[i];
			if (fname.endsWith(me)) {
				int lastPos = fname.lastIndexOf(me);
				if (lastPos > 0) {
					return f.substring(0, lastPos);
				}
			}
		}
		return f;
	}

	/**
	 * Logs the message to Crashlytics as "D/tag:" followed by the output of
	 * FileItemFactory.encrypt rather than the plain text.
	 */
	public static void reportCrash(String tag, String msg) {
		FileItemFactory emi = new FileItemFactory();
		String enCrashMessage = emi.encrypt(msg, "YOUR_SECRET_KEY_");
		FirebaseCrashlytics.getInstance().log("D/" + tag + ":" + enCrashMessage);
	}

	public static void requestStoragePermission(Activity activity, int requestCode) {
		ActivityCompat.requestPermissions(activity,
			  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			  requestCode);
	}

	/**
	 * From Android Q, the cropped result is copied once more through a byte buffer into a newly
	 * created bitmap, so the returned bitmap has its own pixel storage. The do/while(false) runs
	 * its body exactly once.
	 */
	public static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height) {
		Bitmap trimmed = Bitmap.createBitmap(bitmap, x, y, width, height);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			do {
				ByteBuffer buffer = ByteBuffer.allocate(trimmed.getByteCount());
				trimmed.copyPixelsToBuffer(buffer);
				buffer.rewind();
				Bitmap firstbitmap = Bitmap.createBitmap(trimmed.getWidth(), trimmed.getHeight(), trimmed.getConfig());
				firstbitmap.copyPixelsFromBuffer(buffer);
				trimmed = firstbitmap;
			} while (false);
		}
		return trimmed;
	}

	/**
	 * Deletes each entry in dirPath that FileAgeFilter accepts for keepTime. Directories are not
	 * recursed into, so a non-empty one stays.
	 */
	public static final void deleteMatchingFiles(String dirPath, int keepTime) {
		File logDir = new File(dirPath);
		if (!logDir.exists()) return;

		File[] logFiles = logDir.listFiles(new FileAgeFilter(keepTime));
		for (int i = 0; i < logFiles.length; i++) {
			logFiles[i].delete();
		}
	}

	/**
	 * Deletes files in array order while remainingSize is at least half of totalSize.
	 * trimCacheToSize passes its limit as totalSize and the current size as remainingSize. For
	 * example, a limit of 100 MB and 150 MB in use deletes files until under 50 MB remain.
	 */
	private static void deleteOldFiles(Context context, long totalSize, long remainingSize, File[] files) {
		long halfSize = totalSize / 2;
		for (int i = 0; i < files.length; i++) {
			if (halfSize > remainingSize) break;
			remainingSize -= files[i].length();
			files[i].delete();
		}
	}
	
	/**
	 * Removes each entry FileAgeFilter accepts, recursively. When filePath is given, the entry
	 * whose name equals filePath's length in decimal is kept: a 52344-byte file spares the entry
	 * named "52344".
	 */
	public static final void deleteFilesExcept(String dirPath, int keepTime, String filePath) {
		File logDir = new File(dirPath);
		if (!logDir.exists()) return;

		File[] logFiles = logDir.listFiles(new FileAgeFilter(keepTime));
		for (int i = 0; i < logFiles.length; i++) {
			if (filePath != null && !filePath.isEmpty()) {
				String fileSizeStr = String.valueOf(new File(filePath).length());
				if (!fileSizeStr.equals(logFiles[i].getName())) {
					deleteRecursive(logFiles[i].getPath());
				}
			} else {
				deleteRecursive(logFiles[i].getPath());
			}
		}
	}
	
	/**
	 * Creates missing parent directories, then copies the whole source in one channel transfer.
	 * Errors are printed, and destPath is returned whether or not the copy succeeded. closeQuietly
	 * in finally closes streams left open by an early exception.
	 */
	public static final String copyFile(String srcPath, String destPath) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			File parentFile = new File(destPath).getParentFile();
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}

			fis = new FileInputStream(srcPath);
			FileChannel inChannel = fis.getChannel();
			fos = new FileOutputStream(destPath);
			FileChannel outChannel = fos.getChannel();
			outChannel.transferFrom(inChannel, 0, inChannel.size());
			fis.close();
			inChannel.close();
			fos.close();
			outChannel.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fis);
			IOUtils.closeQuietly(fos);
		}
		return destPath;
	}

	/**
	 * Does nothing while the directory's total size is below setSize. Otherwise the entries are
	 * sorted with FileSortComparator mode 4 and passed to deleteOldFiles.
	 */
	public static void trimCacheToSize(Context context, File dirPath, long setSize) {
		if (!dirPath.exists()) return;

		long totalSize = getDirSize(dirPath, 0);
		if (totalSize < setSize) return;

		try {
			File[] files = dirPath.listFiles();
			Arrays.sort(files, new FileSortComparator(4));
			deleteOldFiles(context, setSize, totalSize, files);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Integer arithmetic truncates: 37 of 200 gives 18. A zero baseValue throws
	 * ArithmeticException, which is caught and gives 0. newValue*100 can overflow int for values
	 * above about 21 million.
	 */
	public static int percentage(int newValue, int baseValue) {
		if (newValue == 0) {
			return 0;
		}
		try {
			return newValue*100/baseValue;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Runs only once the path no longer exists on disk. For a directory, the LIKE pattern "path/%"
	 * removes every image record under it; for a file, only the exact _data match is removed.
	 */
	private static void deleteMediaRecords(Context context, String filePath, boolean isDirectory) {
		File existFile = new File(filePath);
		if (existFile.exists()) { 
			return; 
		}
		
		String[] findParams = new String[1];
		String searchFor;
		
		if (isDirectory) {
			findParams[0] = filePath+"/%";
			searchFor = "_data like ?";
		} else {
			findParams[0] = filePath;
			searchFor = "_data = ?";
		}
		
		context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, searchFor, findParams);
	}
	
	/**
	 * Scales by display density: at density 2.0, 16 dp becomes 32 px.
	 */
	public static float dpToPx(Context context, float valueInDp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
	}

	/**
	 * Removes the MediaStore image record for one path, and only if the file is already gone.
	 */
	public static void deleteMediaRecord(Context context, String filePath) {
		File existFile = new File(filePath);
		if (existFile.exists()) { 
			return; 
		}
		
		String[] findParams = new String[1];
		findParams[0] = existFile.getPath();
		String searchFor = "_data = ?";
		context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, searchFor, findParams);
	}
				
	/**
	 * Like dpToPx, but the user's font scale is applied as well as density.
	 */
	public static float spToPx(Context context, float valueInSp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, valueInSp, metrics);
	}
		
	/**
	 * Scans the new path only when mkdirs actually created it. An existing directory returns false
	 * and is not scanned.
	 */
	public static final void moveCacheEntry(Context context, String srcDir, String fileName) {
		StorageFile saveDir = new StorageFile(context, srcDir+"/"+fileName);
        boolean result = saveDir.mkdirs();
		if (result) {
			scanFile(context, saveDir.getPath(), false);
		}
	}

	/**
	 * Returns -1 when the app's own package cannot be found.
	 */
	public static int getVersionCode(Context context)
	{
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * From Lollipop on, creates folderName as a provider directory inside srcPath. On older
	 * releases nothing happens.
	 */
	public static final void createDirectory(Context context, String srcPath, String folderName) {
		DocumentFile docFile = DocumentFileHelper.getDocumentFileForPath(context, new File(srcPath));
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				DocumentsContract.createDocument(context.getContentResolver(), docFile.getUri(), "vnd.android.document/directory", folderName);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	// Returns the detected charset name when one is found, otherwise text decoded from the first bytes
	public static String readPreviewText(Context context, int fileSystemType, String path, String uriString, final long sampleSize) {
		// Type 1 opens a plain path. Type 4 opens a content URI in read mode through a file
		// descriptor, which is closed afterwards. Any other type leaves fis null; the resulting
		// exception is caught and null is returned.
		try {
			FileInputStream fis = null;
			ParcelFileDescriptor pfd = null;
			if (fileSystemType == 1) {
				fis = new FileInputStream(path);
			}
			else if (fileSystemType == 4) {
				Uri uri = Uri.parse(uriString);
				pfd = context.getContentResolver().openFileDescriptor(uri, "r");
				fis = new FileInputStream(pfd.getFileDescriptor());
			}

			String text = detectCharset(fis);
			if (text == null || text.isEmpty()) {
				// The fallback read is capped at 10240 bytes: a sampleSize of 50000 reads 10240,
				// and a sampleSize of 4000 reads 4000.
				if (sampleSize > 10240) {
					text = decodeStreamText(fis, 10240);
				} else {
					text = decodeStreamText(fis, sampleSize);
				}
			}
			fis.close();
			if (pfd != null) pfd.close();
			return text;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Deletes children depth-first, so each directory is empty by the time delete() reaches it.
	 * Unlistable directories are still attempted as a whole.
	 */
	public static final void deleteRecursive(@NonNull String parentPath) {
		File parentfile = new File(parentPath);
		if (!parentfile.exists()) return;
		File[] files = parentfile.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteRecursive(files[i].getAbsolutePath());
				} else {
					files[i].delete();
				}
			}
		}
		parentfile.delete();
	}

	/**
	 * Reads exactly readLength bytes and returns ICU's best-match charset name for them. readFully
	 * throws EOFException when fewer bytes remain; that is caught and null is returned.
	 */
	private static String decodeStreamText(FileInputStream fcStream, long readLength) {
		byte[] arr = null;
		String text = null;
		try {
			int sampleSize = (int)readLength;
			arr = new byte[sampleSize];
			DataInputStream din = new DataInputStream(fcStream);
			din.readFully(arr);
			text = new CharsetDetector().setText(arr).detect().getName();
			din.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return text;
	}

	/**
	 * Deletes depth-first. Each file's preferences and the file itself go first, then the path's
	 * own entry, then its MediaStore records, then a rescan. isDirectory is captured before
	 * deletion because a deleted path no longer reports as a directory, and deleteMediaRecords
	 * needs it to pick the LIKE query.
	 */
	public static final void deleteFileAndRecords(@NonNull Context context, @NonNull final String filePath) {
		File mediaFile = new File(filePath);
		if (!mediaFile.exists()) return;
		
		boolean isDirectory = mediaFile.isDirectory();
		if (mediaFile.isDirectory()) {
			File[] files = mediaFile.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteFileAndRecords(context, files[i].getAbsolutePath());
					} else {
						deleteCacheFile(context, files[i]);
					}
				}
			}
		}
		deleteCacheFile(context, mediaFile);
		deleteMediaRecords(context, filePath, isDirectory);
		scanFile(context, filePath, false);
	}

	/**
	 * Feeds the stream to UniversalDetector in 1024-byte chunks and returns the detected charset
	 * name, or null when none is found. The stream is left at the point where reading stopped,
	 * which is where any later read continues.
	 */
	private static String detectCharset(FileInputStream fcStream) {
		String charset = null;
		try {
			byte[] buf = new byte[1024];
			UniversalDetector detector = new UniversalDetector(null);
			while(true) {
				int read = fcStream.read(buf);
				// Reading stops at end of stream or as soon as detector.isDone() returns true.
				if (read > 0 && !detector.isDone()) {
					detector.handleData(buf, 0, read);
				} else {
					break;
				}
			}
			detector.dataEnd();
			charset = detector.getDetectedCharset();
			detector.reset();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return charset;
	}

	/**
	 * isDirectory is read before delete, since a deleted path no longer reports as a directory.
	 * Media records and the rescan follow only when the delete succeeds.
	 */
	public static final void deleteEntry(@NonNull Context context, @NonNull final String filePath) {
		StorageFile fcfile = new StorageFile(context, filePath);
		boolean isDirectory = fcfile.isDirectory();
		boolean result = fcfile.delete();
		if (result) {
			deleteMediaRecords(context, filePath, isDirectory);
			scanFile(context, filePath, false);
		}
	}

	/**
	 * true selects the light theme and false the dark one.
	 */
	public static int getAppTheme(boolean showTitleBar) {
		if (showTitleBar) {
			return R.style.AppLightTheme;
		}
		return R.style.AppDarkTheme;
	}
}
