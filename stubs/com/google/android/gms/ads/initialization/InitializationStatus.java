// Stands in for com.google.android.gms.ads.initialization.InitializationStatus (Google Mobile Ads SDK): used as a type only.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
