// Stands in for com.github.chrisbanes.photoview.OnScaleChangedListener (PhotoView 2.x, not on Maven Central), as in
// the app's modified copy, which also reports the progress of an animated zoom.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnScaleChangedListener {
    /** Progress 0..1 of an animated zoom; 1 on its last step. */
    void onScaleProgress(ImageView view, float progress);

    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
