/*
 * Bundles an id, title, description and item list with a mutable reference count that starts at
 * zero. acquire and release move the count by one with no floor or ceiling, so the count only
 * balances if callers pair them.
 */
package com.zalratec.textclip.etc;

import java.util.ArrayList;

public class RefCountedGroup {
    private final String id;
    private final String title;
    private final String description;
    private final ArrayList items;
    private int refCount = 0;

    public RefCountedGroup(String id, String title, String description, ArrayList items) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.items = items;
    }
    public void acquire() {
        this.refCount ++;
    }
    public ArrayList getItems() {
        // Returns the same list object given to the constructor, so any change a caller makes is
        // seen by every holder of this group.
        return this.items;
    }
    public int getRefCount() {
        return this.refCount;
    }
    public String getTitle() {
        return this.title;
    }
    public String getDescription() {
        return this.description;
    }
    public String getId() {
        return this.id;
    }
    public void release() {
        this.refCount --;
    }

}
