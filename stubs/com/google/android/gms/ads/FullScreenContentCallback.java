// Stand-in for Google Mobile Ads (not served by Maven Central): no ad network is reached.
package com.google.android.gms.ads;

/** Told when a full screen ad is closed. */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }
}
