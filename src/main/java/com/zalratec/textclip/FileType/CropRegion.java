package com.zalratec.textclip.FileType;

/** The part of a PDF page that is shown, in page pixels: left, top, width and height. */
public class CropRegion {
	private int left;
	private int top;
	private int width;
	private int height;

	public CropRegion(int left, int top, int width, int height) {
		setRect(left, top, width, height);
	}

	public void setRect(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
