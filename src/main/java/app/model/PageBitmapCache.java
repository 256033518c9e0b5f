/*
 * LRU cache sized by entry count, because sizeOf is not overridden; its values are page numbers.
 * When an entry is evicted for space, that page is closed in the document.
 */
package app.model;

import android.util.LruCache;

public class PageBitmapCache extends LruCache<Integer,Integer> {


    PdfDocumentWrapper document;
    public PageBitmapCache(PdfDocumentWrapper document, int maxSize) {
        super(maxSize);
        this.document = document;
    }
    @Override
    protected void entryRemoved(boolean evicted, Integer key, Integer oldValue, Integer newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
        // Explicit remove() or a put() replacement passes evicted as false and leaves the page
        // open.
        if(evicted){
            document.closePage(oldValue);// 页面关闭
        }
    }
}
