package com.zalratec.textclip.component;

/**
 * Plain holder that feeds ListDirItem(Context, FileEntry). type uses the same codes: 0 folder, 2
 * file, 4 other. time also names the progress prefs file.
 */
public class FileEntry {
	private String path;

	private long time;
	
	private int type;
	
	private boolean saved;
	
	private String fileName;
	
	private String author;
	
	private String title;
	
	private int size;

	public String getPath() {
		return path;
	}

	public long getTime() {
		return time;
	}

	public int getType() {
		return type;
	}

	public boolean isSaved() {
		return saved;
	}

	public String getFileName() {
		return fileName;
	}

	public String getAuthor() {
		return author;
	}

	public String getTitle() {
		return title;
	}

	public int getSize() {
		return size;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSize(int size) {
		this.size = size;
	}

	
}
