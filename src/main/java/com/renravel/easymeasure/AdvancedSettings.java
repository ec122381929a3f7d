/*
 * Lets the user edit two camera settings, a field-of-view angle in degrees and a lens height in
 * meters, kept in the private "easymeasure" SharedPreferences. onCreate builds the views and
 * attaches listeners. Each field is checked when its focus changes and when the keyboard's Done
 * action fires: in-range values are reformatted, and other values raise a centred alert and are
 * replaced. The Done button calls saveFieldOfView, which stores the angle only when it is between
 * 40 and 70 and then calls saveLensHeight. That method stores a height between 1 and 20, opens
 * Settings with the height as an extra, and closes this screen; the reset button only restores the
 * field text.
 */
package com.renravel.easymeasure;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.log.ErrorLog;

import com.easy.measure.views.ViewSetup;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Acts as its own click listener, so one onClick serves both buttons.
 */
public class AdvancedSettings extends BaseActivity implements View.OnClickListener {
   
    Button doneButton, resetButton;
    EditText fieldOfViewField, lensHeightField;
    /**
     * Hold the numbers last parsed by the save methods; the field text is clamped separately, so
     * after a failed save these can still hold out-of-range values.
     */
    float fieldOfView, lensHeight;    
    /**
     * Formats the angle with three decimals, so 60 becomes "60.000". The point is kept in every
     * locale, so the text parses back.
     */
    DecimalFormat degreeFormat = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Formats heights with two decimals and a point in any locale, e.g. 3.456 becomes "3.46" and
     * 20 becomes "20.00".
     */
    DecimalFormat heightFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
    
    /**
     * Opened in initViews; onClick and both save methods read it, so they rely on initViews having
     * run first.
     */
    SharedPreferences preferences;
    
    /**
    * Setup the views.
    */
    private void initViews() {
    	// The layout must be set before the findViewById calls below can find the buttons and
    	// fields.
    	setContentView(R.layout.advanced_settings_screen);
    	preferences = getSharedPreferences("easymeasure", MODE_PRIVATE);
        // The height falls back to 2 m when none has been saved.
        float loadedValue = preferences.getFloat("kLensHeightInMeter", 2f);
        
        float defaultdegree = preferences.getFloat("defaultdegree", 60.0f);
        // A saved "degree" wins, else "defaultdegree", else 60; this class reads "defaultdegree"
        // but never writes it.
        float userdegree = preferences.getFloat("degree", defaultdegree);
        
        Log.d("TAG", "defaultdegree, userdegree:" + defaultdegree + "  " + userdegree);
        
        doneButton = (Button)findViewById(R.id.doneButtonAdvanced);
        fieldOfViewField = (EditText)findViewById(R.id.camField);
        lensHeightField = (EditText)findViewById(R.id.camHieght);
        resetButton = (Button)findViewById(R.id.resetButton);
        
        // The first text comes from string concatenation, not heightFormat, so a stored 2 shows as
        // "2.0" until the field is next formatted.
        lensHeightField.setText("" + loadedValue);
        fieldOfViewField.setText("" + userdegree);
        // Runs on every focus change, both gaining and losing, since hasFocus is not checked.
        fieldOfViewField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    // normalizeInput turns blank text into "0", so an emptied field is checked as
                    // 0 and raises the alert.
                    String degreeStr = normalizeInput(fieldOfViewField.getText().toString().trim());
                    if (!degreeStr.equals("")) {
                        double fov = 0.0;
                        try {
                            // A parse failure is logged and leaves fov at 0.0, below 40, so text
                            // such as "abc" raises the alert.
                            fov = Double.parseDouble(degreeStr);
                        } catch (Exception e) {
                            ErrorLog.logException(e);
                        }

                        if (fov < 40.0 || fov > 70.0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedSettings.this);
                            builder.setMessage("set the field of view angle between 40 and 70 degrees.");
                            builder.setPositiveButton("OK", null);
                            // The dialog's message view exists only once the dialog has been
                            // shown, so it is looked up after show() to centre the text.
                            AlertDialog alert = builder.show();
                            TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                            messageText.setGravity(Gravity.CENTER);
                            alert.show();
                            handler.post(refreshTask);
                        } else {
                            try {
                                // An in-range value is rewritten with three decimals, e.g. 45.5
                                // becomes "45.500"; an out-of-range one is left as typed here.
                                fieldOfViewField.setText(degreeFormat.format(fov));
                            } catch (Exception e) {
                                ErrorLog.logException(e);
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
        
        fieldOfViewField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled; any other action returns false so the system
                // processes it.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        // Unlike the focus listener, emptiness is checked on the raw text, so an
                        // empty field skips validation and returns false.
                        String degreeStr = fieldOfViewField.getText().toString().trim();
                        if (!degreeStr.equals("")) {
                            double fov = 0.0;
                            try {
                                fov = Double.parseDouble(normalizeInput(degreeStr));
                            } catch (Exception e) {
                                ErrorLog.logException(e);
                            }

                            if (fov < 40.0 || fov > 70.0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedSettings.this);
                                builder.setMessage("set the field of view angle between 40 and 70 degrees.");
                                builder.setPositiveButton("OK", null);
                                AlertDialog alert = builder.show();
                                TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                                messageText.setGravity(Gravity.CENTER);
                                alert.show();
                                handler.post(refreshTask);
                                // After the alert, clicking reset puts both fields back to the
                                // default angle and 2.00 m, so an invalid angle also discards the
                                // typed height.
                                resetButton.performClick();
                            } else {
                                try {
                                    fieldOfViewField.setText(degreeFormat.format(fov));
                                } catch (Exception e) {
                                    ErrorLog.logException(e);
                                }
                            }

                            // The keyboard is hidden through lensHeightField's window token; both
                            // fields share the activity window, so this works whichever field is
                            // being edited.
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(lensHeightField.getWindowToken(), 0);
                            // Returning true consumes the Done action.
                            return true;
                        }
                    } catch (Exception e) {

                    }
                }
                return false;
            }
        });
        
        lensHeightField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    String height = lensHeightField.getText().toString().trim();
                    if (!height.equals("")) {
                        // Here a parse failure throws to the outer catch, so unreadable text stays
                        // as typed and no alert appears.
                        double h = Double.parseDouble(normalizeInput(height));
                        if (h >= 1.0 && h <= 20.0) {
                            lensHeightField.setText(heightFormat.format(h));
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedSettings.this);
                            builder.setMessage("set the maximal lens height to a value between 1 and 20 meters.");
                            builder.setPositiveButton("OK", null);
                            AlertDialog alert = builder.show();
                            TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                            messageText.setGravity(Gravity.CENTER);
                            alert.show();
                            handler.post(refreshTask);
                            // Out-of-range values are replaced: above 20 becomes "20.00", anything
                            // below 1, e.g. 0.5, becomes "2.00".
                            if (h > 20) {
                                lensHeightField.setText(heightFormat.format(20));
                            } else {
                                lensHeightField.setText(heightFormat.format(2));
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        });

        lensHeightField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        String height = lensHeightField.getText().toString().trim();
                        if (!height.equals("")) {
                            double h = 0.0;
                            try {
                                // Parsing and the range check share one try, so unreadable text is
                                // logged and the keyboard stays open.
                                h = Double.parseDouble(normalizeInput(height));
                                if (h >= 1.0 && h <= 20.0) {
                                    lensHeightField.setText(heightFormat.format(h));
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedSettings.this);
                                    builder.setMessage("set the maximal lens height to a value between 1 and 20 meters.");
                                    builder.setPositiveButton("OK", null);
                                    AlertDialog alert = builder.show();
                                    TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                                    messageText.setGravity(Gravity.CENTER);
                                    alert.show();
                                    handler.post(refreshTask);
                                    if (h > 20) {
                                        lensHeightField.setText(heightFormat.format(20));
                                    } else {
                                        lensHeightField.setText(heightFormat.format(2));
                                    }
                                }
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(lensHeightField.getWindowToken(), 0);

                            } catch (Exception e) {
                                ErrorLog.logException(e);
                            }
                        }
                        // True is returned for Done whether the field was empty or parsing failed;
                        // only an exception outside the inner try returns false.
                        return true;
                    } catch (Exception e) {
                        ErrorLog.logException(e);
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Must run after initViews, which looks up the two buttons.
     */
    private void setListeners() {
    	doneButton.setOnClickListener(this);
    	resetButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
    	// The two buttons are told apart by view id.
    	switch (v.getId()) {
    	case R.id.doneButtonAdvanced:
    		saveFieldOfView();
    		break;
    	case R.id.resetButton:
    		// Reset changes only the text; nothing is stored until Done, and the height is the
    		// literal "2.00" rather than a saved value.
    		float defaultdegree = preferences.getFloat("defaultdegree", 60.0f);
    		fieldOfViewField.setText(degreeFormat.format(defaultdegree));
    		lensHeightField.setText("2.00");
    		break;
    	}
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewSetup.init();

        // initViews runs before setListeners because the listeners attach to buttons it looks up.
        initViews();
        setListeners();
    }

    /**
     * Trims the text and maps null or blank text to "0", so the result is never empty; "  42 "
     * gives "42" and "   " gives "0".
     */
    public String normalizeInput(String str) {
        if (str == null)
            return "0";
        else if (!str.trim().equals(""))
            return str.trim();
        else
            return "0";
    }
    
    /**
     * Checks and stores the angle, then calls saveLensHeight only on success, so the screen closes
     * only when both values pass.
     */
    public void saveFieldOfView() {
        try {
            // An empty field becomes "0", parses to 0 and takes the out-of-range branch.
            String degreeStr = normalizeInput(fieldOfViewField.getText().toString().trim());
            if (!degreeStr.equals("")) {
                try {
                    fieldOfView = Float.parseFloat(degreeStr);
                } catch (NumberFormatException e) {
                    // Unreadable text counts as 0, which is out of range and raises the alert.
                    fieldOfView = 0;
                }
                // The angle is committed synchronously before the height is checked, so a later
                // height failure still keeps the new angle.
                if (fieldOfView >= 40 && fieldOfView <= 70) {
                    fieldOfViewField.setText(degreeFormat.format(fieldOfView));
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putFloat("degree", fieldOfView);
                    editor.commit();
                    saveLensHeight();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedSettings.this);
                    builder.setMessage("set the field of view angle between 40 and 70 degrees.");
                    builder.setPositiveButton("OK", null);
                    AlertDialog alert = builder.show();
                    TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                    messageText.setGravity(Gravity.CENTER);
                    alert.show();
                    handler.post(refreshTask);
                    // Clamps the text to the nearer bound: 75 shows "70.000", 30 or 0 shows
                    // "40.000"; NaN fails every comparison and also gets "40.000".
                    fieldOfViewField.setText(fieldOfView > 70 ? degreeFormat.format(70) : degreeFormat.format(40));
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedSettings.this);
                builder.setMessage("set the field of view angle between 40 and 70 degrees.");
                builder.setPositiveButton("OK", null);
                AlertDialog alert = builder.show();
                TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
                alert.show();
                handler.post(refreshTask);
                fieldOfViewField.setText(fieldOfView > 70 ? degreeFormat.format(70) : degreeFormat.format(40));

            }
        } catch (Exception e) {

        }
    }
    
    /**
     * Stores the height and, on success, leaves for Settings; on failure the screen stays open
     * with the clamped text.
     */
    public void saveLensHeight() {
        try {
            // The raw text is passed untrimmed, but normalizeInput trims it.
            String height = normalizeInput(lensHeightField.getText().toString());

            if (!height.equals("")) {
                // lensHeight keeps the last parsed value between calls; unreadable text counts
                // as 0, which is out of range and raises the alert.
                try {
                    lensHeight = Float.parseFloat(height);
                } catch (NumberFormatException e) {
                    lensHeight = 0;
                }
                if (lensHeight >= 1.0 && lensHeight <= 20) {
                    lensHeightField.setText(heightFormat.format(lensHeight));
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putFloat("kLensHeightInMeter", lensHeight);
                    editor.commit();
                    // The height goes both to preferences and as an intent extra under the same
                    // key; finish() then closes this screen, so Back does not return here.
                    Intent myIntent = new Intent(this, Settings.class);
                    myIntent.putExtra("kLensHeightInMeter", lensHeight);
                    startActivity(myIntent);
                    finish();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedSettings.this);
                    builder.setMessage("set the maximal lens height to a value between 1 and 20 meters.");
                    builder.setPositiveButton("OK", null);
                    AlertDialog alert = builder.show();
                    TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                    messageText.setGravity(Gravity.CENTER);
                    alert.show();
                    handler.post(refreshTask);
                    // Clamps to "20.00" above the range and to "1.00" below it, e.g. 0.5 gives
                    // "1.00", whereas the field listeners use "2.00".
                    lensHeightField.setText(lensHeight > 20 ? heightFormat.format(20) : heightFormat.format(1));
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedSettings.this);
                builder.setMessage("set the maximal lens height to a value between 1 and 20 meters.");
                builder.setPositiveButton("OK", null);
                AlertDialog alert = builder.show();
                TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
                alert.show();
                handler.post(refreshTask);
                lensHeightField.setText(lensHeight > 20 ? heightFormat.format(20) : heightFormat.format(1));
            }
        } catch (Exception e) {
            // do nothing
        }
    }
}
