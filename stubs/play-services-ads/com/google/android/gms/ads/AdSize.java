/* Stand-in for the Google Mobile Ads SDK (an ad service, not served here): only what AgsAdMobHelper uses. */
package com.google.android.gms.ads;

/** Width and height in dp. */
public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    public AdSize(int width, int height) { this.width = width; this.height = height; }
}
