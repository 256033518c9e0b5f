/*
 * Turns a list of text items into pages (PageInfo objects) and maps character offsets back to
 * them. Each updateText call replaces the whole page list, and the mode fixed at construction
 * decides how. Modes 0 and 10 make one page per item without hasCover; with it, mode 0 pairs every
 * two neighbouring items and mode 10 pairs only items holding no wide image. Mode 20 stores
 * prebuilt PageInfo objects. In modes 0 and 10 pageIndex is the running character offset of a
 * page's first item, which findLineAt and getLineStart read back.
 */
package com.zalratec.textclip.FileType;

import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.ArrayList;

public class PageLines {

    private final int mode;
    private final ArrayList<PageInfo> lines;
    private CharSequence text;

    public PageLines(int mode, CharSequence text){
        this.mode = mode;
        this.text = text;
        lines = new ArrayList<>();
    }

    /**
     * One page per list item, each page keeping the character offset at which it starts.
     */
    private ArrayList<PageInfo> splitPlain(ArrayList<CharSequence> lines) {
        ArrayList<PageInfo> pages = new ArrayList<>();
        int offset = 0;

        for (int idx = 0; idx < lines.size(); idx++) {
            CharSequence line = lines.get(idx);
            PageInfo page  = new PageInfo();
            page.setText(line);
            // startIndex takes the item's position in the list and pageIndex the running character
            // offset: items of length 3, 5 and 2 get pageIndex 0, 3 and 8.
            page.setStartIndex(idx);
            page.setPageIndex(offset);
            offset += line.length();
            pages.add(page);
        }

        return pages;
    }

    private ArrayList<PageInfo> splitWithImages(ArrayList<CharSequence> lines) {

        // First pass: one flag per item, true when any ImageSpan in it reports a wide page; the
        // second pass reads the flags of an item and of its successor.
        ArrayList<Boolean> imgHasWidePage = new ArrayList<>();
        for (int i=0; i < lines.size(); i++) {
            CharSequence line = lines.get(i);
            SpannableString spanned = new SpannableString(line);

            ImageSpan[] imgSpans = spanned.getSpans(0, spanned.length(), ImageSpan.class);
            boolean hasWidePage = false;
            for (int j=0; j < imgSpans.length; j++) {
                Drawable drawable = imgSpans[j].getDrawable();
                // Every ImageSpan drawable here must be a LazyImageDrawable, otherwise the cast
                // throws ClassCastException.
                if (((LazyImageDrawable) drawable).isWidePage()) {
                    hasWidePage = true;
                    break;
                }
            }

            imgHasWidePage.add(hasWidePage);
        }

        int pageIndex = 0;
        ArrayList<PageInfo> pages = new ArrayList<>();
        // With flags false, false, true, false, false and lengths 2, 3, 4, 1, 5, this gives items
        // 0 and 1 at pageIndex 0, item 2 alone at 5, and items 3 and 4 at 9; an item followed by a
        // wide one stays alone.
        for (int idx = 0; idx < lines.size(); idx++) {
            if (idx != lines.size()-1) {
                // two neighbouring items without a wide image share one page
                if (!imgHasWidePage.get(idx) && !imgHasWidePage.get(idx+1)) {
                    PageInfo page  = new PageInfo();
                    CharSequence line2 = lines.get(idx);
                    CharSequence lastTxt = lines.get(idx + 1);
                    page.setText(line2);
                    // The second item of a pair is kept as the label, and findLineAt adds its
                    // length to the page's extent.
                    page.setLabel(lastTxt);
                    page.setStartIndex(idx);
                    page.setEndIndex(idx+1);
                    page.setPageIndex(pageIndex);
                    pageIndex += line2.length() + lastTxt.length();
                    pages.add(page);
                    // Skips the item just used as the label, so the next page starts two items on.
                    idx += 1;

                } else {
                    PageInfo page  = new PageInfo();
                    CharSequence line = lines.get(idx);
                    page.setText(line);
                    page.setStartIndex(idx);
                    page.setPageIndex(pageIndex);
                    pageIndex += line.length();
                    pages.add(page);
                }
            } else {
                PageInfo page  = new PageInfo();
                CharSequence line = lines.get(idx);
                page.setText(line);
                page.setStartIndex(idx);
                page.setPageIndex(pageIndex);
                pageIndex += line.length();
                pages.add(page);
            }
        }



        return pages;
    }

    private void replaceWithSplit(boolean hasCover, ArrayList<CharSequence> lines) {
        if (!hasCover) {
            ArrayList<PageInfo> pages = splitPlain(lines);
            this.lines.clear();
            this.lines.addAll(pages);
        } else {
            ArrayList<PageInfo> pages = splitWithImages(lines);
            this.lines.clear();
            this.lines.addAll(pages);
        }
    }

    /**
     * The given PageInfo objects themselves are stored, so later changes the caller makes to them
     * show in this list.
     */
    private void setLines(boolean hasCover, ArrayList<PageInfo> infos) {
        lines.clear();
        lines.addAll(infos);
    }



    private void fillLines(boolean hasCover, ArrayList<CharSequence> lines) {
        ArrayList<CharSequence> lineList = new ArrayList<>();
        lineList.addAll(lines);

        // With a cover every two neighbouring items share a page whatever their images; five items
        // give pages (0,1), (2,3) and (4).
        if (hasCover) {
            this.lines.clear();
            int pageIndex = 0;
            for (int idx = 0; idx < lineList.size(); idx++) {
                if (idx != lineList.size() - 1) {
                    PageInfo page  = new PageInfo();
                    CharSequence line = lineList.get(idx);
                    CharSequence lastTxt = lineList.get(idx + 1);
                    page.setText(line);
                    page.setLabel(lastTxt);
                    page.setStartIndex(idx);
                    page.setEndIndex(idx+1);
                    page.setPageIndex(pageIndex);
                    pageIndex += line.length() + lastTxt.length();
                    this.lines.add(page);
                    idx += 1;

                } else {
                    PageInfo page  = new PageInfo();
                    CharSequence line = lineList.get(idx);
                    page.setText(line);
                    page.setStartIndex(idx);
                    page.setPageIndex(pageIndex);
                    pageIndex += line.length();
                    this.lines.add(page);
                }
            }
        } else {
            int pageIndex = 0;
            this.lines.clear();
            for (int idx = 0; idx < lineList.size(); idx++) {

                PageInfo page  = new PageInfo();
                CharSequence line = lineList.get(idx);
                page.setText(line);
                page.setStartIndex(idx);
                page.setPageIndex(pageIndex);
                pageIndex += line.length();
                this.lines.add(page);
            }
        }
    }

    public int getLineCount() {
        return lines.size();
    }

    /**
     * Linear scan returning the first page whose end lies beyond offset, or -1 past the last page.
     * With pages at pageIndex 0 (length 5) and 5 (length 4), offset 5 gives 1, because page 0 ends
     * at 5 exclusive.
     */
    public int findLineAt(int offset) {

        for (int i = 0; i < lines.size(); i++) {
            PageInfo line = lines.get(i);
            int lineEnd = -1;
            if (mode == 0 || mode == 10) {
                int labelLen = line.getLabel() == null ? 0 : line.getLabel().length();
                lineEnd = line.getPageIndex() + line.getText().length() + labelLen;
            } else if (mode == 20) {


                // In mode 20 a page spans one unit, or two when its endIndex is not -1, so
                // pageIndex counts items rather than characters.
                lineEnd = line.getPageIndex() + 1 + (line.getEndIndex() == -1 ? 0 : 1);
            }

            // For a mode other than 0, 10 and 20, lineEnd stays -1, so no offset of zero or more
            // matches a page.
            if (offset < lineEnd)
                return i;
        }
        return -1;
    }

    public PageInfo getLine(int index) {
        return lines.get(index);
    }

    public int getLineStart(int index) {
        return lines.get(index).getPageIndex();
    }

    /**
     * The raw list must hold CharSequence items for modes 0 and 10 and PageInfo items for mode 20;
     * because generics are erased, a wrong item type fails only later when read. Any other mode
     * leaves the pages unchanged.
     */
    public void updateText(boolean hasCover, ArrayList lines) {

        if (mode == 0) {
            fillLines(hasCover, lines);
        } else if (mode == 10) {
            replaceWithSplit(hasCover, lines);
        } else if (mode == 20) {
            setLines(hasCover, lines);
        }
    }

}
