/*
 * Checks that loading settings from the "esm" preferences fills SettingsLoader's static fields
 * with defaults and writes the focal-length default back as a string. It also checks that a
 * decimal datum height is cut to its whole part and that a decimal focal length throws. The three
 * loads run in order on the same preferences, so each one sees what the earlier steps stored.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class SettingsLoaderTest {
    @Test
    public void loadsDefaultsTruncatesHeightAndRejectsDecimalFocalLength() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("esm", Context.MODE_PRIVATE);
        SettingsLoader.loadSettings(context);
        assertEquals(-2, SettingsLoader.focalLength35mm);
        assertEquals("-2", prefs.getString("35mm_focal_length", null));
        assertEquals(0.0F, SettingsLoader.datumHeight, 0.0F);
        assertEquals(0, SettingsLoader.baseUnit);
        assertEquals(0.5F, SettingsLoader.shortMeshScale, 0.0F);
        assertEquals(81, SettingsLoader.shortMeshMass);

        // "12.7" loads as 12.0, so the fraction is dropped rather than rounded. The focal length
        // written back by the first load still reads -2.
        prefs.edit().putString("datum_height", "12.7").commit();
        SettingsLoader.loadSettings(context);
        assertEquals(12.0F, SettingsLoader.datumHeight, 0.0F);
        assertEquals(-2, SettingsLoader.focalLength35mm);

        prefs.edit().putString("35mm_focal_length", "35.0").commit();
        assertThrows(NumberFormatException.class, () -> SettingsLoader.loadSettings(context));
    }
}
