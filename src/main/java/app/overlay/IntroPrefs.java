/*
 * Reads from the private "easymeasure" shared preferences whether the first-screen video should be
 * shown, giving false when the flag was never stored.
 */
package app.overlay;

import android.content.Context;
import android.content.SharedPreferences;

public class IntroPrefs {
    Context context;

    public IntroPrefs(Context context) {
        this.context = context;
    }

    public boolean shouldShowFirstScreenVideo() {
        SharedPreferences prefs = context.getSharedPreferences("easymeasure",
                Context.MODE_PRIVATE);
        return prefs.getBoolean( "show_first_screen_video", false);
    }

}
