/*
 * A FloatingActionButton subclass that only forwards its inflation constructor and adds no
 * behavior.
 */
package com.zalratec.textclip.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ImageFAButton extends FloatingActionButton {
    public ImageFAButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
