package com.zalratec.textclip.etc;

import java.io.File;

public class FileEntry {

	private String title;
	private String path;
	private String name;
	private long size;
	private boolean readOnly;
	private long modified;

	public FileEntry(String title, String path, String name, long size, boolean readOnly, long modified) {
		this.title = title;
		this.path = path;
		this.name = name;
		this.size = size;
		this.readOnly = readOnly;
		this.modified = modified;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Returns null when the path has no parent segment, as for a bare "a.txt".
	 */
	public String getParentPath() {
		return new File(this.path).getParent();
	}

	public String getPath() {
		return this.path;
	}

	public String getTitle() {
		return this.title;
	}

	/**
	 * Returns a boxed value that is always the negation of readOnly and never null.
	 */
	public Boolean isWritable() {
		return !(this.readOnly);
	}

	public Boolean isReadOnly() {
		return this.readOnly;
	}

	public long getModified() {
		return this.modified;
	}

	public long getSize() {
		return this.size;
	}
}
