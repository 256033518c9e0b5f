/*
 * Carries one directory listing entry as plain mutable fields with matching getters and setters,
 * and does no validation. Any field left unset stays at its Java default of null, 0 or false.
 * ListDirItem's FileEntry constructor reads every field and uses type and isFile to choose the
 * icon and whether progress is loaded.
 */
package com.zalratec.textclip.component;

/**
 * Plain holder that feeds ListDirItem(Context, FileEntry). type uses the same codes: 0 folder, 2
 * file, 4 other. fileSize also names the progress prefs file.
 */
public class FileEntry {
	private String contentUri;

	private long fileSize;
	
	private int type;
	
	private boolean isFile;
	
	private String fileName;
	
	private String parentPath;
	
	private String path;
	
	private int storage;

	public String getContentUri() {
		return contentUri;
	}

	public long getFileSize() {
		return fileSize;
	}

	public int getType() {
		return type;
	}

	public boolean isFile() {
		return isFile;
	}

	public String getFileName() {
		return fileName;
	}

	public String getParentPath() {
		return parentPath;
	}

	public String getPath() {
		return path;
	}

	public int getStorage() {
		return storage;
	}

	public void setContentUri(String contentUri) {
		this.contentUri = contentUri;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setIsFile(boolean isFile) {
		this.isFile = isFile;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setStorage(int storage) {
		this.storage = storage;
	}

	
}
