// Stand-in for the Audience Network ad SDK, which cannot be had here: banner sizes. No ads are served.
package com.facebook.ads;

public enum AdSize {
    /**
     * Only the 50-high banner exists here; the SDK has more sizes.
     */
    BANNER_HEIGHT_50
}
