package com.zalratec.textclip.etc;

/** A page or image size in pixels. */
public class PageSize {
	private final int width;
	private final int height;

	public PageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
