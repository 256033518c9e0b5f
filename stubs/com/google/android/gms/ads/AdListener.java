// Stands in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK): the callbacks the app overrides.
// No ad is ever served here, so none of them is called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdOpened() {
    }
}
