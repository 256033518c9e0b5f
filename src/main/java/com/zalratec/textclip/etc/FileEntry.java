/*
 * Holds a snapshot of one listing entry: uri, path, name, size, a file flag and a modification
 * time, all fixed at construction. The accessors return the stored values without touching the
 * filesystem, except getParentPath, which derives the parent from the path string.
 */
package com.zalratec.textclip.etc;

import java.io.File;

public class FileEntry {

	private String uri;
	private String path;
	private String name;
	private long size;
	private boolean isFile;
	private long modified;

	public FileEntry(String uri, String path, String name, long size, boolean isFile, long modified) {
		this.uri = uri;
		this.path = path;
		this.name = name;
		this.size = size;
		this.isFile = isFile;
		this.modified = modified;
	}

	public String getName() {
		return this.name;
	}

	public String getParentPath() {
		// java.io.File works this out from the path text alone and returns null when the path has
		// no parent part, e.g. "a.txt".
		return new File(this.path).getParent();
	}

	public String getPath() {
		return this.path;
	}

	public String getUri() {
		return this.uri;
	}

	/**
	 * Returns a boxed value that is always the negation of isFile and never null.
	 */
	public Boolean isDirectory() {
		return !(this.isFile);
	}

	public Boolean isFile() {
		return this.isFile;
	}

	public long getModified() {
		return this.modified;
	}

	public long getSize() {
		return this.size;
	}
}
