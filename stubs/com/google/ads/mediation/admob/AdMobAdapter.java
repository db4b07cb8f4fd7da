// Stand-in for Google Mobile Ads (not served by Maven Central): no ad network is reached.
package com.google.ads.mediation.admob;

/** Only its class literal is used, as the key of the network extras. */
public class AdMobAdapter {
}
