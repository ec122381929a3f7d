/*
 * Reads saved settings from the private "esm" SharedPreferences file into public static fields,
 * which other code can read once loadSettings has run. Each preference key and its default come
 * from app resources, so a setting that was never saved takes the resource default. Numeric
 * settings are stored as text and parsed here.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.renravel.easymeasure.R;

/** This class implements How to handle saved settings. */

public class SettingsLoader {

    /**
     * Static int starts at 0 and holds that value until loadSettings assigns the parsed
     * preference.
     */
    public  static int focalLength35mm;
        /**
         * Holds only whole numbers: the stored text is parsed as a float and then truncated, so
         * "1.8" becomes 1.0f and "" becomes 0.
         */
        public  static float datumHeight;
        public  static int baseUnit;
        public  static float shortMeshScale;
        public  static int shortMeshMass;

    /**
     * Starts as an empty DisplayMetrics; loadSettings does not fill it.
     */
    public static DisplayMetrics displayMetrics = new DisplayMetrics();


    /**
     * Each call overwrites every static field with freshly parsed values, so callers must run it
     * before reading them.
     */
    public  static  void loadSettings(Context context){

        SharedPreferences        prefs     = context.getSharedPreferences("esm",Context.MODE_PRIVATE);
        Resources resource  = context.getResources();
        // The editor is written to only when the focal length parses to zero.
        SharedPreferences.Editor editor    = prefs.edit();


        String focalLengthText = prefs.getString(resource.getString(R.string.pre_35mm_focal_length)
                , resource.getString(R.string.pre_def_35mm_focal_length));
        // Empty or non-numeric text makes Integer.valueOf throw NumberFormatException, which
        // leaves loadSettings before the later fields are set.
        int temp = Integer.valueOf(focalLengthText);
        focalLength35mm = temp;

        String verticalFocalLengthText = prefs.getString(resource.getString(R.string.pre_35mm_focal_length_vertical)
                , resource.getString(R.string.pre_def_35mm_focal_length_vertical));
        float tempVertical = Float.valueOf(verticalFocalLengthText);


        boolean addLocation = prefs.getBoolean(resource.getString(R.string.pre_picture_add_location)
                , resource.getBoolean(R.bool.pre_def_picture_add_location));


        String datumHeightText = prefs.getString(resource.getString(R.string.pre_datum_height)
                , resource.getString(R.string.pre_def_datum_height));

        // The empty string gets its own branch because Float.valueOf would throw on it.
        if(datumHeightText.equals(""))   temp = 0;
        else                temp = Float.valueOf(datumHeightText).intValue();

        datumHeight        = temp;


        String baseUnitText = prefs.getString(resource.getString(R.string.pre_base_unit)
                , resource.getString(R.string.pre_def_base_unit));
        baseUnit = Integer.valueOf(baseUnitText);


        String distanceCoefficientText = prefs.getString(resource.getString(R.string.pre_distance_coefficient)
                , resource.getString(R.string.pre_def_distance_coefficient));
        int distanceCoefficient = Integer.valueOf(distanceCoefficientText).intValue();


        String lastSavedPath = prefs.getString(resource.getString(R.string.pre_last_saved_path)
                , resource.getString(R.string.pre_def_last_saved_path));



        String measureMaxRangeText = prefs.getString(resource.getString(R.string.pre_measure_max_range)
                , resource.getString(R.string.pre_def_measure_max_range));
        int measureMaxRange = Integer.valueOf(measureMaxRangeText).intValue();


        String shortMeshScaleText = prefs.getString(resource.getString(R.string.pre_short_mesh_scale)
                , resource.getString(R.string.pre_def_short_mesh_scale));
        // Parsed as a float, so decimal text such as "0.5" is accepted here, unlike the integer
        // settings.
        shortMeshScale = Float.valueOf(shortMeshScaleText);


        String shortMeshMassText = prefs.getString(resource.getString(R.string.pre_short_mesh_mass)
                , resource.getString(R.string.pre_def_short_mesh_mass));
        shortMeshMass = Integer.valueOf(shortMeshMassText);


        String longDisplayCoordinateText = prefs.getString(resource.getString(R.string.pre_long_display_coordinate)
                , resource.getString(R.string.pre_def_long_display_coordinate));
        int longDisplayCoordinate = Integer.valueOf(longDisplayCoordinateText).intValue();


        // A stored zero is replaced by -2 in both the field and the preference, and commit writes
        // it synchronously so the next load reads -2.
        if(focalLength35mm == 0){
            focalLength35mm = -2;
            editor.putString(resource.getString(R.string.pre_35mm_focal_length),Integer.toString(focalLength35mm));
            editor.commit();
        }
    }

}
