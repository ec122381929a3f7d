/*
 * Polls a media player off the UI thread and drives a seek bar and a caption view from its
 * position. doInBackground reads the position every 100 ms and publishes it. onProgressUpdate
 * formats the position with formatTime, strips the separators into a single number and shows the
 * caption whose range holds that number. Caption ranges are matched against this packed number,
 * not against milliseconds.
 */
package app.overlay;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import app.log.ErrorLog;

public class PlaybackProgressTask extends AsyncTask<MediaPlayer, Integer, Void> {
    private TextView textView;
    private SeekBar seekBar;

    public PlaybackProgressTask(Context context, TextView tv, SeekBar playbackSeekBar) {
        this.textView = tv;
        this.seekBar = playbackSeekBar;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Writes the delimiter, then enough leading zeros to fill digits places: with digits 3 and
     * number 5 it writes ".005", and with 456 it writes ".456". A digits value of 0 or 1, or a
     * number wider than digits, gets no padding.
     */
    private static void appendPadded(StringBuilder buf, String delimiter, int digits, long number) {
        buf.append(delimiter);
        if (digits > 1) {
            // Counts down one place for each digit after the first, so the later loop pads only
            // the places left unfilled.
            for (long x = number; x > 9 && digits > 0; x /= 10) {
                digits--;
            }
            for (int i = 0; i < digits - 1; i++) {
                buf.append('0');
            }
        }
        buf.append(number);
    }

    @Override
    protected Void doInBackground(MediaPlayer... mp) {
        // The player must be the first argument passed to execute.
        MediaPlayer mediaplayer = mp[0];
        try {

            // Polls every 100 ms until playback reaches the duration. A null player returns at
            // once, and an interrupt or any exception ends the task.
            while (mediaplayer != null && mediaplayer.getCurrentPosition() < mediaplayer.getDuration()) {

                seekBar.setProgress(mediaplayer.getCurrentPosition());
                // Each published value reaches onProgressUpdate on the UI thread, where the
                // caption is chosen.
                publishProgress(mediaplayer.getCurrentPosition());
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    ErrorLog.logException(e);
                    ErrorLog.logMessage("interrupt exeption"+e);
                    return null;
                }
            }
        } catch (Exception e) {
            ErrorLog.logException(e);
            ErrorLog.logMessage("my Exception"+e);
        }
        return null;
    }

    /**
     * Builds H:MM:SS.mmm with unpadded hours, so 83456 ms becomes "0:01:23.456" and a negative
     * value gets a leading "-".
     */
    public String formatTime(long millis) {
        StringBuilder buf = new StringBuilder(20);
        String sign = "";
        if (millis < 0) {
            sign = "-";
            millis = Math.abs(millis);
        }
        appendPadded(buf, sign, 0, millis / DateUtils.HOUR_IN_MILLIS);
        appendPadded(buf, ":", 2, millis % DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS);
        appendPadded(buf, ":", 2, millis % DateUtils.MINUTE_IN_MILLIS / DateUtils.SECOND_IN_MILLIS);
        appendPadded(buf, ".", 3, millis % DateUtils.SECOND_IN_MILLIS);
        return buf.toString();
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        super.onProgressUpdate(values);

        // The formatted time with separators removed, e.g. 0:01:23.456 -> 123456
        String formatted = formatTime(values[0]);
        String packed = formatted.replaceAll("[:.]", "");
        // Under an hour the result is minutes*100000 + seconds*1000 + millis, so 1:03.390 becomes
        // 103390 and 58.690 s becomes 58690. Values from 60000 to 99999 never occur.
        long time = Long.parseLong(packed);
        Log.d("TAG", "time " + String.valueOf(time));
        // Only the first matching branch runs, so a bound shared by two ranges, such as 9159, goes
        // to the earlier caption. Values in no range, such as those under 312, between 2704 and
        // 5220, or above 214109, leave the current text unchanged.
        if (time >= 312 && time <= 2704) {
            textView.setText("Brilliant minds are powered by curiosity,\nas understanding little things about...");
        } else if (time >= 5220 && time <= 9159) {
            textView.setText("...the world is the key to solving the \n biggest problems.");
        } else if (time >= 9159 && time <= 13949) {
            textView.setText("For the thousands of Android  \n users who download EasyMeasure each and...");
        } else if (time >= 13949 && time <= 19639) {
            textView.setText("..every day, curiosity often manifests \n itself in three simple questions:");
        } else if (time >= 19639 && time <= 23730) {
            textView.setText("How far? How tall? And how wide?");
        } else if (time >= 23730 && time <= 27489) {
            textView.setText("Measuring your surroundings is a \n powerful way to fuel your mind, but it's...");
        } else if (time >= 27489 && time <= 33070) {
            textView.setText("...important that you use EasyMeasure \n correctly to achieve the most useful results.");
        } else if (time >= 33070 && time <= 36610) {
            textView.setText("When you download EasyMeasure, it's \n critical that you visit Settings in...");
        } else if (time >= 36610 && time <= 40810) {
            textView.setText("...order to configure your device to make \n accurate measurements.");
        } else if (time >= 40810 && time <= 44050) {
            textView.setText("For Lens Height, enter the \n approximate distance from the ground...");
        } else if (time >= 44050 && time <= 47100) {
            textView.setText("...that you'll be holding your phone when \n making measurements.");
        } else if (time >= 47100 && time <= 51160) {
            textView.setText("Based on how most users hold their \n phones, we suggest that you enter your...");
        } else if (time >= 51160 && time <= 55030) {
            textView.setText("...own height minus four inches, or ten \n centimeters.");
        } else if (time >= 55030 && time <= 58690) {
            textView.setText("Now you're ready to take measurements. If \n you want to know how far you're standing...");
        } else if (time >= 58690 && time <= 103390) {
            textView.setText("...from something, it's important that you \n choose an object that's at your same level...");
        } else if (time >= 103390 && time <= 105130) {
            textView.setText("...of elevation.");
        } else if (time >= 105130 && time <= 109170) {
            textView.setText("Once you've found an object, tap Measure, \n then hold your phone at the designated...");
        } else if (time >= 109170 && time <= 114090) {
            textView.setText("...Lens Height and angle it so that the \n on-screen target is aimed on the base of...");
        } else if (time >= 114090 && time <= 118850) {
            textView.setText("...the object. If you're not measuring from \n the object's base, you will not produce an...");
        } else if (time >= 118850 && time <= 122540) {
            textView.setText("...accurate measurement, as the app \n calculates the distance through simple...");
        } else if (time >= 122540 && time <= 125410) {
            textView.setText("...trigonometry, using the 90-degree angle,");
        } else if (time >= 125410 && time <= 129980) {
            textView.setText("...the phone's height, and the angle of the \n phone to determine the missing distance.");
        } else if (time >= 129980 && time <= 134140) {
            textView.setText("As you're measuring, you can tap the \n on-screen icons to toggle the unit of...");
        } else if (time >= 134140 && time <= 138029) {
            textView.setText("...measurement; to add or remove the text \n background");
        } else if (time >= 138029 && time <= 142139) {
            textView.setText("to add or remove the grid; or to snap \n a photo to share through FaceBook,");
        } else if (time >= 142139 && time <= 144570) {
            textView.setText("...Twitter, or email.");
        } else if (time >= 144570 && time <= 148820) {
            textView.setText("Users with the upgraded version of \n EasyMeasure can also make height and...");
        } else if (time >= 148820 && time <= 152850) {
            textView.setText("...width measurements, as well as take \n photos with measurement data in order to...");
        } else if (time >= 152850 && time <= 157390) {
            textView.setText("...further analyze the dimensions. Once \n you've become familiar with EasyMeasure,");
        } else if (time >= 157390 && time <= 201510) {
            textView.setText("...we'd love for you to tell us about your \n user experience by returning to...");
        } else if (time >= 201510 && time <= 204209) {
            textView.setText("...Settings and selecting Feedback.");
        } else if (time >= 204209 && time <= 207709) {
            textView.setText("We want to measure up to your \n expectations so that you're best equipped...");
        } else if (time >= 207709 && time <= 209889) {
            textView.setText("...to make accurate measurements.");
        } else if (time >= 209889 && time <= 214109) {
            textView.setText("EasyMeasure: Discover distance, discover \n your world.");
        }
    }

}
