package com.zalratec.textclip.etc;

import com.zalratec.textclip.span.SelectionSpan;

public class SavedState {
	public String title;
	public String author;
	public String bookPath;
	public String text;
	public int position;
	public int flags;
	public int textColor;
	public int backgroundColor;
	public int pageIndex;
	public int startOffset;
	public int pageWidth;
	public int format;
	public boolean bookmarked;
	public float spacing;
	public long timestamp;
	public long size;

	/**
	 * Display fields come from item and selection fields from span; either being null throws. The
	 * format is always 2, while flags and size stay 0.
	 */
	public static SavedState create(SaveItem item, SelectionSpan span, int pageWidth, int pageIndex) {
		SavedState state = new SavedState();
		state.title = item.title;
		state.timestamp = item.timestamp;
		state.position = item.position;
		state.spacing = item.spacing;
		state.textColor = item.textColor;
		state.backgroundColor = item.backgroundColor;
		state.pageWidth = item.pageWidth;
		state.author = item.author;
		state.bookPath = item.bookPath;
		state.format = 2;
		state.startOffset = span.startOffset;
		state.bookmarked = span.bookmarked;
		state.pageIndex = pageIndex;
		state.text = span.text;
		return state;
	}
}
