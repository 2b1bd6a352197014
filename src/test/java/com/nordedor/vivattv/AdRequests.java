package com.nordedor.vivattv;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Counts the interstitial requests the app makes; under Robolectric the ads library shows nothing. */
@Implements(InterstitialAd.class)
public class AdRequests {
    static int count;

    @Implementation
    protected void loadAd(AdRequest request) {
        count++;
    }
}
