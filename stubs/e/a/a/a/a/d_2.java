// Stand-in for an obfuscated rate-this-app library: counts launches and, when the app's condition
// says so, asks the user to rate the app in the store.
package e.a.a.a.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Date;

public class d_2 {
    private static final String PREFS = "rate_prompt";
    // The library's own thresholds, handed to the condition.
    private static final long EXPIRE_DURATION_MILLIS = 7L * 24 * 60 * 60 * 1000;
    private static final long MINIMUM_LAUNCH_TIME_MILLIS = 10 * 1000;
    private static final int MINIMUM_LAUNCH_COUNT = 10;
    private static final int MINIMUM_DAYS_COUNT = 10;

    /** Decides whether the prompt is shown. eventDate is when the user answered it, null until then. */
    public interface h {
        boolean a(long launchCount, long expireDurationInMillis, long minimumLaunchTime, int minimumLaunchCount,
                  int minimumDaysCount, Date eventDate, Date firstLaunchDate, boolean declined);
    }

    /** Called at each launch: counts it and shows the prompt when the condition says yes. */
    public static void d(final Activity activity, h condition) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        long firstLaunch = prefs.getLong("first_launch", System.currentTimeMillis());
        prefs.edit().putLong("launch_count", launchCount).putLong("first_launch", firstLaunch).commit();
        long eventTime = prefs.getLong("event_date", 0);
        Date eventDate = eventTime == 0 ? null : new Date(eventTime);
        boolean declined = prefs.getBoolean("declined", false);
        if (!condition.a(launchCount, EXPIRE_DURATION_MILLIS, MINIMUM_LAUNCH_TIME_MILLIS, MINIMUM_LAUNCH_COUNT,
                MINIMUM_DAYS_COUNT, eventDate, new Date(firstLaunch), declined)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        recordAnswer(prefs, false);
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        recordAnswer(prefs, true);
                    }
                })
                .show();
    }

    private static void recordAnswer(SharedPreferences prefs, boolean declined) {
        prefs.edit().putLong("event_date", System.currentTimeMillis()).putBoolean("declined", declined).commit();
    }
}
