package com.zalratec.textclip.FileType;

import android.app.Activity;
import android.text.TextPaint;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Page data is computed by layout(). getSortedOffsets holds the same offsets as getOffsets,
 * ordered for floor and ceiling lookups.
 */
public interface PageLayout {
    //lays out pages according to view and preferences
    void layout(Activity activity, TextPaint textPaint, TextView textView, boolean twoColumn, int firstPos, boolean forceVerify);

    //number of pages
    int getCount();

    //list of titles
    ArrayList<CharSequence> getTitles();

    //list of offsets
    ArrayList<Integer> getOffsets();

    //offsets in sorted order
    TreeSet<Integer> getSortedOffsets();
}
