// Stands in for the single-tap-up listener of the app's modified PhotoView copy (com.github.chrisbanes:PhotoView 2.x).
package com.github.chrisbanes.photoview;

import android.view.MotionEvent;

public interface OnSingleTapUpListener {
    boolean onSingleTapUp(MotionEvent e);
}
