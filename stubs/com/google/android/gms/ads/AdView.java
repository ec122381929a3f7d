// Stand-in for the Google Mobile Ads SDK: no ad server; loading gives a blank ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A banner view; the stand-in loads no banner, so pausing, resuming and destroying have nothing to act on. */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
