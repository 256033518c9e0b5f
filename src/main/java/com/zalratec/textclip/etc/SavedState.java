/*
 * Plain holder of reading-state values in public fields; create fills a new instance from a
 * SaveItem, a SelectionSpan and the given page index.
 */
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

	public static SavedState create(SaveItem item, SelectionSpan span, int pageWidth, int pageIndex) {
		SavedState state = new SavedState();
		state.title = item.name;
		state.timestamp = item.fileSize;
		state.position = item.prevOffset;
		state.spacing = item.prevPercent;
		state.textColor = item.prevPage;
		state.backgroundColor = item.viewPage;
		state.pageWidth = item.fullPage;
		state.author = item.prevDay;
		state.bookPath = item.prevText;
		// States made by create always get format 2. flags and size are never set here and keep
		// their default of 0.
		state.format = 2;
		state.startOffset = span.highlightColor;
		state.bookmarked = span.strikethrough;
		state.pageIndex = pageIndex;
		state.text = span.note;
		return state;
	}
}
