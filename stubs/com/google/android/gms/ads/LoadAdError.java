// Stand-in for Google Mobile Ads (not served by Maven Central): no ad network is reached.
package com.google.android.gms.ads;

/** The error given to a failed load. */
public class LoadAdError {
}
