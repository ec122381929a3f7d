// Stand-in for the Google Mobile Ads SDK: no ad server; loading gives a blank ad.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
