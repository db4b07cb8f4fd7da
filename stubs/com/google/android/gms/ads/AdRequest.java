// Stand-in for Google Mobile Ads (not served by Maven Central): no ad network is reached.
package com.google.android.gms.ads;

import android.os.Bundle;

/** An ad request; with no ad network behind it, the extras it is built with go nowhere. */
public class AdRequest {
    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
