/*
 * Builds the page list for a PDF document as PageInfo entries. Without wide mode each page is its
 * own entry. In wide mode portrait pages are paired into two-page spreads, while landscape pages
 * and certain neighbours stay single. layout rebuilds the list in place, and getTitles hands back
 * that same list. Text offsets do not apply here, so both offset getters return null.
 */
package com.zalratec.textclip.FileType;

import android.app.Activity;
import android.text.TextPaint;
import android.util.Log;
import android.widget.TextView;

import app.model.PdfDocumentWrapper;

import com.shockwave.pdfium.util.Size;

import java.util.ArrayList;
import java.util.TreeSet;

public class PdfPageSource implements PageLayout {
    private PdfDocumentWrapper document;
    private ArrayList<PageInfo> pages = new ArrayList<PageInfo>();
    public PdfPageSource(PdfDocumentWrapper document) {
        this.document = document;
    }

    private ArrayList<PageInfo> buildAllPages() {
        // One entry per page with start and page index equal to the page number; endIndex stays
        // -1.
        int pagesCount = document.getPageCount();
        ArrayList<PageInfo> result = new ArrayList<PageInfo>();
        for (int i = 0; i < pagesCount; i++) {
            PageInfo page = new PageInfo();
            page.setStartIndex(i);
            page.setPageIndex(i);
            result.add(page);
        }
        for (int i = 0; i < result.size(); i++) {
            PageInfo page = result.get(i);
        }
        return result;
    }

    private ArrayList<PageInfo> buildPagesAfter(int _page_prev) {
        Log.d("debug getPdf2PageList", "page_prev:" + _page_prev);
        int pageCount = document.getPageCount();
        ArrayList<PageInfo> list = new ArrayList<PageInfo>();

        // Example with five portrait pages and _page_prev = 3: pages 0-1 pair up, page 2 (=
        // _page_prev - 1) stays single, and pages 3-4 pair up. When the loop reaches the last page
        // alone, or a page followed by a landscape page, that page is also single.
        for (int i = 0; i < pageCount; i++) {
            if (isLandscape(i) || i == _page_prev - 1) {
                PageInfo page = new PageInfo();
                page.setStartIndex(i);
                page.setEndIndex(-1);
                page.setPageIndex(i);
                list.add(page);
            } else {
                if (i == pageCount - 1) {       // last single page
                    PageInfo page = new PageInfo();
                    page.setStartIndex(i);
                    page.setEndIndex(-1);
                    page.setPageIndex(i);
                    list.add(page);
                } else if (isLandscape(i + 1)    // normal page front of landscape page
                        ) {
                    PageInfo page = new PageInfo();
                    page.setStartIndex(i);
                    page.setEndIndex(-1);
                    page.setPageIndex(i);
                    list.add(page);
                } else {                        // two pages
                    PageInfo page = new PageInfo();
                    page.setStartIndex(i);
                    page.setEndIndex(i + 1);
                    page.setPageIndex(i);
                    list.add(page);
                    // Skips the partner page so it does not start another entry.
                    i += 1;
                }

            }
        }
        return list;

    }

    /**
     * Strictly wider than tall; a square page counts as portrait.
     */
    private boolean isLandscape(int index) {
        Size size = document.getPageSize(index);
        if(size.getWidth()>size.getHeight())
            return true;
        else
            return false;
    }

    @Override
    public ArrayList getTitles() {
        return pages;
    }

    @Override
    public int getCount() {
        return document.getPageCount();
    }

    //getter 설정
    @Override
    public ArrayList<Integer> getOffsets() {
        return null;
    }

    @Override
    public TreeSet<Integer> getSortedOffsets() {
        return null;
    }

    @Override
    public void layout(final Activity activity
            , final TextPaint textPaint
            , final TextView parentView
            , final boolean wideAllowed
            , final int cancelBase
            , boolean forceVerify) {
        // cancelBase is used as the page whose preceding page is kept single, not as a
        // cancellation count.
        if(wideAllowed){
            ArrayList<PageInfo> list = buildPagesAfter(cancelBase);
            pages.clear();
            pages.addAll(list);
        }
        else {
            ArrayList<PageInfo> list = buildAllPages();
            pages.clear();
            pages.addAll(list);
        }
    }
}
