/*
 * A FrameLayout that consumes every touch event while the attached BookActivity has menuShown set,
 * so its children get no touches until the menu closes. Without setActivity it behaves as a plain
 * FrameLayout.
 */
package com.zalratec.textclip.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.zalratec.textclip.activity.BookActivity;

public class FrameLayout2 extends FrameLayout  {

    BookActivity activity;

    public FrameLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (activity != null && activity.menuShown) return true;
        return super.dispatchTouchEvent(ev);
    }

    public void setActivity(BookActivity activity) {
        this.activity = activity;
    }
}
