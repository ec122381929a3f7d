/*
 * Drives PlaybackProgressTask directly. formatTime turns milliseconds into a signed h:mm:ss.mmm
 * string, onProgressUpdate picks the caption whose time range covers a position, and
 * doInBackground polls a MediaPlayer. The caption TextView passed to the constructor is read back
 * to see which caption was chosen.
 */
package app.overlay;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class PlaybackProgressTaskTest {
    @Test
    public void formatsTimeAndPicksCaptions() {
        Context context = RuntimeEnvironment.getApplication();
        TextView caption = new TextView(context);
        PlaybackProgressTask task = new PlaybackProgressTask(context, caption, new SeekBar(context));
        // 83456 ms is 1 minute, 23 seconds and 456 ms. The hour shows even at zero, and a negative
        // input only gains a leading minus.
        assertEquals("0:01:23.456", task.formatTime(83456));
        assertEquals("-0:01:23.456", task.formatTime(-83456));
        // 3723004 ms is 3600000 + 120000 + 3000 + 4, which gives 1:02:03.004 with the milliseconds
        // padded to three digits.
        assertEquals("1:02:03.004", task.formatTime(3723004));

        task.onProgressUpdate(1000);
        assertEquals("Brilliant minds are powered by curiosity,\nas understanding little things about...",
                caption.getText().toString());
        // 4 s lies between captions: the last one stays.
        task.onProgressUpdate(4000);
        assertEquals("Brilliant minds are powered by curiosity,\nas understanding little things about...",
                caption.getText().toString());
        // 9159 ms, that is 0:09.159, falls in the second caption's range.
        task.onProgressUpdate(9159);
        assertEquals("...the world is the key to solving the \n biggest problems.", caption.getText().toString());
        // 1:03.390 packs to 103390, the end of the range that starts at 58690 (0:58.690).
        task.onProgressUpdate(63390);
        assertEquals("...from something, it's important that you \n choose an object that's at your same level...",
                caption.getText().toString());
        // A position just past the end of that range moves on to the next caption.
        task.onProgressUpdate(64000);
        assertEquals("...of elevation.", caption.getText().toString());
    }

    @Test
    public void anInterruptStopsThePolling() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The shadow gives this source a 60000 ms duration and no preparation delay, so prepare
        // returns at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("clip");
        player.prepare();
        PlaybackProgressTask task = new PlaybackProgressTask(context, new TextView(context), new SeekBar(context));
        // Playback stands at 0 of 60 s, so only the interrupt can end the loop.
        Thread poller = new Thread(() -> task.doInBackground(player));
        poller.start();
        poller.interrupt();
        // The join waits at most two seconds, so a loop that ignored the interrupt fails the
        // assertion instead of hanging the test.
        poller.join(2000);
        assertFalse(poller.isAlive());
    }
}
