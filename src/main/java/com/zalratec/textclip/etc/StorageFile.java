/*
 * Wraps a path string and performs file operations on it. Each operation first tries java.io.File
 * and, when that fails on API 21 or later, falls back to the Storage Access Framework by turning
 * paths into document URIs with DocumentFileHelper. Every mutating method decides success by
 * checking the filesystem afterwards rather than by the return values of the calls it made.
 * canWrite and delete choose their route by whether FileUtils places the path in app storage.
 */
package com.zalratec.textclip.etc;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import app.database.DocumentFileHelper;
import app.database.FileUtils;
import com.zalratec.textclip.init.AppContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class StorageFile {

	final Context context;
	final String path;

	public StorageFile(Context context, String path) {
		this.context = context;
		this.path = path;
	}

	public boolean canWrite() {
		File file = new File(this.path);
		// Paths in app storage are checked with plain File permissions. Any other path needs a
		// DocumentFile, and a path that maps to none counts as not writable.
		if (FileUtils.isInAppStorage(AppContext.getContext(), file.getPath())) {
			return file.canWrite();
		} else {
			DocumentFile fileDoc = DocumentFileHelper.getDocumentFileForPath(this.context, file);
            return fileDoc != null && fileDoc.canWrite();
		}
	}

	public boolean create() {
		File file = new File(this.path);
		if (!file.exists()) {
			boolean result = false;
			try {
				// The IOException is swallowed so that the provider route below still gets its
				// try.
				result = file.createNewFile();
			} catch (IOException ioe) {
			}
			// The provider fallback works on the parent's document URI with a null MIME type, so
			// it only creates the last path segment.
			if (!result && Build.VERSION.SDK_INT >= 21) {
				try {					
					Uri uri = DocumentFileHelper.toDocumentUri(file.getParentFile());
					DocumentsContract.createDocument(context.getContentResolver(), uri, null, file.getName());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		// Success means the file exists now. If createNewFile fails but the provider creates the
		// document, the method still returns true, and a file that already existed also gives
		// true.
		return new File(this.path).exists();
	}

	public boolean mkdirs() {
		File file = new File(this.path);
		if (!file.exists()) {
			boolean result = file.mkdirs();
			if (!result && Build.VERSION.SDK_INT >= 21) {
				try {
					Uri uri = DocumentFileHelper.toDocumentUri(file.getParentFile());
					// As in create, only the final segment is made through the provider, here as a
					// directory; missing intermediate folders are not created on this route.
					DocumentsContract.createDocument(context.getContentResolver(), uri, DocumentsContract.Document.MIME_TYPE_DIR, file.getName());
				} catch (NullPointerException | IllegalArgumentException npe) {
					throw npe;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return new File(this.path).exists();
	}
	
	public boolean delete() {
		File file = new File(this.path);
		if (file.exists()) {
			// Outside app storage on API 21 or later, FileUtils first removes the contents and the
			// provider then deletes the document itself. Inside app storage, or on older versions,
			// FileUtils.deleteFileAndRecords does all the work.
			if (!FileUtils.isInAppStorage(this.context, file.getPath()) && Build.VERSION.SDK_INT >= 21) {
				try {
					FileUtils.deleteFileRecursive(this.context, this.path);
					Uri uri = DocumentFileHelper.toDocumentUri(file);
					DocumentsContract.deleteDocument(context.getContentResolver(), uri);				
				} catch (IllegalArgumentException ex) {
					throw ex;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				FileUtils.deleteFileAndRecords(this.context, this.path);
			}
		}
		// Returns true when the path no longer exists, including when it never existed.
		return !new File(this.path).exists();
	}

	public String getPath() {
		return new File(this.path).getPath();
	}
	
	public boolean isDirectory() {
		return new File(this.path).isDirectory();
	}

	public String[] list() {
		return new File(this.path).list();
	}
	
	public boolean renameTo(File dest) {
		File src = new File(this.path);
		// The size is read before the move so the result can be compared with the destination; for
		// a missing source File.length gives 0.
		long oldFileSize = src.length();
      	boolean exists = src.exists();
        if (exists) {
        	boolean success = src.renameTo(dest);
        	if (!success && Build.VERSION.SDK_INT >= 21) {
				try {		        	
					// With the same parent, a provider rename is enough. Different parents need
					// moveDocument, which is only called from API 24, so on API 21 to 23 a move
					// across folders gets no further attempt.
					if (src.getParent().equals(dest.getParent())) {
						Uri uri = DocumentFileHelper.toDocumentUri(src);
						DocumentsContract.renameDocument(this.context.getContentResolver(), uri, dest.getName());
					} else if (Build.VERSION.SDK_INT >= 24) {
						Uri srcUri = DocumentFileHelper.toDocumentUri(src);
						Uri destUri = DocumentFileHelper.toDocumentUri(dest);
						Uri srcParentUri = DocumentFileHelper.toDocumentUri(src.getParentFile());
						Uri destParentUri = DocumentFileHelper.toDocumentUri(dest.getParentFile());
						if (!dest.exists()) {
							Uri movedUri = DocumentsContract.moveDocument(this.context.getContentResolver(), srcUri, srcParentUri, destParentUri);
							// moveDocument keeps the source name, so a second rename is needed
							// when the source and destination names differ.
							if (movedUri != null && !src.getName().equals(dest.getName())) {
								DocumentsContract.renameDocument(this.context.getContentResolver(), movedUri, dest.getName());
							}
						} else {
				        	// rename dest
				        	File temp = new File(dest.getParent() + "/" + FileUtils.addTimestamp(dest.getName()));
				        	Uri tempUri = DocumentFileHelper.toDocumentUri(temp);
				        	// An existing dest is renamed aside with a timestamp, src is moved in
				        	// and the renamed copy is deleted. On IllegalStateException or
				        	// FileNotFoundException the old name is restored and the exception rethrown.
				        	try {
					        	DocumentsContract.renameDocument(this.context.getContentResolver(), destUri, temp.getName());
					        	// move src
								Uri movedUri = DocumentsContract.moveDocument(this.context.getContentResolver(), srcUri, srcParentUri, destParentUri);
								if (movedUri != null && !src.getName().equals(dest.getName())) {
									DocumentsContract.renameDocument(this.context.getContentResolver(), movedUri, dest.getName());
								}
								// delete temp
								DocumentsContract.deleteDocument(this.context.getContentResolver(), tempUri);
							} catch(IllegalStateException | FileNotFoundException ise) {
					        	// rename back
								DocumentsContract.renameDocument(this.context.getContentResolver(), tempUri, dest.getName());
								// A FileNotFoundException rethrown here is caught by the outer
								// handler, and the method returns false; an IllegalStateException
								// leaves the method.
								throw ise;
				        	}
						}
					} 
				} catch (FileNotFoundException | NullPointerException anpe) {
					anpe.printStackTrace();
					return false;
				}
        	}
        }
    	File dest2 = new File(dest.getPath());
    	// Example: a 1,200-byte source counts as moved only if dest now exists with exactly 1,200
    	// bytes, whichever route did the work.
    	return dest2.exists() && dest2.length() == oldFileSize;        
	}
}
