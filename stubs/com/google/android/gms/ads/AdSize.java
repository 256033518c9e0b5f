// Stands in for com.google.android.gms.ads.AdSize (Google Mobile Ads SDK): banner sizes in dp.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);

    private final int height;

    public AdSize(int width, int height) {
        this.height = height;
    }

    /** The standard banner height at the given width; no ad network here to size it. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }

    public int getHeight() {
        return height;
    }
}
