package com.renravel.easymeasure;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.overlay.ScreenLayout;

/**
 * Base of every screen: the handler and the refresh task that the screens post after a dialog, a
 * save or a share.
 */
public class BaseActivity extends Activity {
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Refreshes the screen: a ScreenLayout redraws itself, other screens have nothing to redraw.
     */
    protected Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (BaseActivity.this instanceof ScreenLayout) {
                ((ScreenLayout) BaseActivity.this).refresh();
            }
        }
    };
}
