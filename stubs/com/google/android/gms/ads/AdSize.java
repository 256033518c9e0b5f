// Stands in for com.google.android.gms.ads.AdSize (Google Mobile Ads SDK): banner sizes in dp.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Anchored adaptive banner: the standard banner height scaled to the width, at most 15% of the screen height in
     * the current orientation or 90 dp, and at least 50 dp.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        int screenHeightDp = context.getResources().getConfiguration().screenHeightDp;
        int height = width > 655 ? Math.round(width / 728f * 90f)
                : width > 526 ? Math.round(width / 468f * 60f)
                : Math.round(width / 320f * 50f);
        height = Math.max(Math.min(height, Math.min(90, Math.round(screenHeightDp * 0.15f))), 50);
        return new AdSize(width, height);
    }

    public int getHeight() {
        return height;
    }
}
