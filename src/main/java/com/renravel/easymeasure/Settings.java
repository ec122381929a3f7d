/*
 * Backs a settings screen where the user enters lens height in centimetres or in feet and inches,
 * switches units and the on-screen slider, plays an intro video, sends feedback or opens the
 * rating page, and reaches display calibration or the upgrade screen. onCreate opens the
 * "easymeasure" preferences, then initViews binds the widgets and applies the stored unit mode,
 * then a background thread registers the click handlers and releases the shared camera. onResume
 * refills the height fields from preferences. applyUnitMode and the Done button both write the
 * "bool" unit key and the height keys. Done accepts a height only between 10 cm and the stored
 * maximum, saves it and closes the screen.
 */
package com.renravel.easymeasure;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import app.log.ErrorLog;
import app.overlay.PlaybackProgressTask;
import com.easy.measure.views.CameraPreview;

import java.util.Locale;

/**
 * One onClick serves every control registered in setClickListeners and picks the action by view
 * id; the other listeners are anonymous classes set up in initViews.
 */
public class Settings extends BaseActivity implements View.OnClickListener {
	/**
	 * Static, so its value stays after this screen closes and any class can read it; true while
	 * the centimetre layout is shown.
	 */
	public static boolean useMetric = true;
	Button advancedButton, doneButton, feedbackButton, calibrateButton,
			upgradeButton;
	ImageView unitShuffleButton, moveOnScreen;
	EditText heightInput, inch1Input, inch2Input;
	LinearLayout cmLayout, inchLayout;
	SharedPreferences prefs;
	/**
	 * Mirrors the "hieghtslider" preference: "0" shows the slider image and "1" shows the
	 * slider_off image.
	 */
	String sliderPref;
	TextView statusText, heightUnitLabel, instructionLabel;
	VideoView videoView;
	ImageView videoThumb, startVideoButton;

	PlaybackProgressTask videoTask;
	SeekBar seekBar;
	boolean inchMode = true;

	/**
	 * Builds the mail body: a prompt, blank lines for the user, then the device maker, model, OS
	 * release and the app's versionCode. Any exception is swallowed, so the caller always gets a
	 * string, possibly empty.
	 */
	private String getFeedbackText() {
		String msgText = "";
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = null;
			try {
				info = manager.getPackageInfo(this.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				ErrorLog.logException(e);
			}
			msgText = "Enter feedback below\n\n\n\n";
			// If the package lookup failed, info is null, reading versionCode throws, and the
			// shorter text set just above is returned.
			msgText = "Enter feedback below\n\n\n\n\n"
					+ " Hardware:"
					+ android.os.Build.MANUFACTURER + " "
					+ android.os.Build.MODEL + "\n"
					+ " Operating System:"
					+ android.os.Build.VERSION.RELEASE + "\n"
					+ " App Version:"
					+ info.versionCode;
		} catch (Exception e) {

		}

		return msgText;
	}

	/**
	 * Reads prefs first, so onCreate must assign prefs before calling this.
	 */
	private void initViews() {
		sliderPref = prefs.getString("hieghtslider", "0");
		advancedButton = (Button) findViewById(R.id.advancedsettingsButton);
		doneButton = (Button) findViewById(R.id.doneButton);
		feedbackButton = (Button) findViewById(R.id.feedbackButton);
		upgradeButton = (Button) findViewById(R.id.upgradeButton);

		unitShuffleButton = (ImageView) findViewById(R.id.UnitShuffle);
		moveOnScreen = (ImageView) findViewById(R.id.moveonScreen);
		calibrateButton = (Button) findViewById(R.id.calibrateButton);

		videoView = (VideoView) findViewById(R.id.videoView1);
		statusText = (TextView) findViewById(R.id.txtView1);
		videoThumb = (ImageView) findViewById(R.id.startVideoThumb);
		startVideoButton = (ImageView) findViewById(R.id.startVideoButton);

		heightInput = (EditText) findViewById(R.id.Lhieghtvalue);
		heightUnitLabel = (TextView) findViewById(R.id.hieghtUnit);
		inch1Input = (EditText) findViewById(R.id.edit_inch1);
		inch2Input = (EditText) findViewById(R.id.edit_inch2);
		cmLayout = (LinearLayout) findViewById(R.id.layout_cm);
		inchLayout = (LinearLayout) findViewById(R.id.layout_inch);
		instructionLabel = (TextView) findViewById(R.id.instlbl);
		// Built in code and never added to the layout; it only carries the video duration and
		// position for the progress task.
		seekBar=new SeekBar(this);
		seekBar.setVisibility(View.GONE);

		// Both unit layouts start in a known state here; applyUnitMode below decides which one is
		// finally shown.
		inchLayout.setVisibility(View.GONE);
		if (sliderPref.equals("0")){
		     moveOnScreen.setImageResource(R.drawable.slider);
		   }else {
		     moveOnScreen.setImageResource(R.drawable.slider_off);
		   }
		// hide upgrade button once upgraded

		if (getSharedPreferences("MyPrefs", 0).getBoolean("upgrade", false))
			upgradeButton.setVisibility(View.GONE);
		startVideoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startVideoButton.setVisibility(View.GONE);
				playVideo();
			}
		});

		heightInput.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		// Fires on both gaining and losing focus. Text below 10 only raises an alert and is left
		// as typed.
		heightInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!heightInput.getText().toString().equals("")) {
					float height = Float.parseFloat(orZero(heightInput.getText()
							.toString()));
					if (height < 10) {
						AlertDialog.Builder alert = new AlertDialog.Builder(
								Settings.this);
						alert.setMessage("The Minimum lens height is 10cm");
						alert.setPositiveButton("OK", null);
						AlertDialog dialog = alert.show();
						TextView messageText = (TextView) dialog
								.findViewById(android.R.id.message);
						messageText.setGravity(Gravity.CENTER);
						dialog.show();

					}
					else {
						// Rewrites the value in float form, so "150" becomes "150.0".
						heightInput.setText(height + "");
					}

				}
			}
		});

		// Either inch field triggers the same combined feet-plus-inches limit check.
		inch1Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!inch1Input.getText().toString().equals("")) {
					checkMaxHeight();
				}
			}
		});

		inch2Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!inch2Input.getText().toString().equals("")) {
					checkMaxHeight();
				}
			}
		});

		// Both branches pass the stored flag through unchanged: true shows centimetres, false
		// shows feet and inches, and useMetric is set to match.
		if (prefs.getBoolean("bool", true)) {
			applyUnitMode(prefs.getBoolean("bool", true));
			useMetric = true;
		}

		else {
			applyUnitMode(prefs.getBoolean("bool", false));
			useMetric = false;
		}

	}

	private void openDisplaySettings() {
		Intent displaySettingsIntent = new Intent("android.settings.DISPLAY_SETTINGS");
		startActivity(displaySettingsIntent);		
	}
	
	/**
	 * Playback starts only after the media player is prepared; until then the thumbnail stays
	 * visible. Setup errors are printed and not rethrown.
	 */
	private void playVideo() {

	
		try {

			MediaController mediaController = new MediaController(this);
			mediaController.setAnchorView(videoView);
			// Points at the raw intro resource inside this package by its resource id.
			Uri video = Uri.parse("android.resource://com.renravel.easymeasure/" + R.raw.intro);
			videoView.setMediaController(mediaController);
			videoView.setVideoURI(video);
			videoView.requestFocus();

			videoView
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							videoView.start();
							videoThumb.setVisibility(View.GONE);
							// The duration sets the seek bar's range so the progress task can
							// report position against it.
							seekBar.setMax(mp.getDuration());

							videoTask = new PlaybackProgressTask(Settings.this,
									statusText, seekBar);
							videoTask.execute(mp);

							// When playback ends, the status text is cleared and the thumbnail and
							// start button return, so the video can be played again.
							mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								public void onCompletion(MediaPlayer mp) {
									statusText.setText("");
									videoThumb.setVisibility(View.VISIBLE);
									startVideoButton
											.setVisibility(View.VISIBLE);
								}
							});
						}
					});
		} catch (Exception e) {
			System.out.println("Media Error : " + e.getMessage());
		}
	}

	/**
	 * Hands a prefilled feedback message to whichever app accepts the send intent; a failure to
	 * start it is logged.
	 */
	private void sendFeedbackEmail() {
		try {
			Intent send = new Intent(Intent.ACTION_SEND);
			// The rfc822 type limits the choice to apps that handle mail messages.
			send.setType("message/rfc822");
			send.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "feedback@app.example" });
			send.putExtra(Intent.EXTRA_SUBJECT, "EasyMeasure Feedback");
			send.putExtra(Intent.EXTRA_TEXT, getFeedbackText());
			startActivity(send);
		} catch (Exception e) {
			ErrorLog.logException(e);
		}
	}

	private void setClickListeners() {
		advancedButton.setOnClickListener(this);
		doneButton.setOnClickListener(this);
		feedbackButton.setOnClickListener(this);
		unitShuffleButton.setOnClickListener(this);
		moveOnScreen.setOnClickListener(this);
		calibrateButton.setOnClickListener(this);
		upgradeButton.setOnClickListener(this);
	}

	/**
	 * Asks first, and only on OK opens the system display settings; any error while building the
	 * dialog is ignored.
	 */
	private void showCalibrationDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
							"Pressing OK button will take you to display settings "
									+ "please select the calibration option at bottom of the screen to calibrate your device.")
					.setCancelable(true)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int id) {
							openDisplaySettings();
							dialog.dismiss();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();

		} catch (Exception e) {
		}
	}

	/**
	 * Switches the visible layout and converts the value already entered into the other unit. The
	 * "bool" key it stores is the opposite of the mode just shown, so the next UnitShuffle click,
	 * which passes that stored value back in, flips the mode again. Exceptions are swallowed.
	 */
	private void applyUnitMode(boolean metric) {
		SharedPreferences.Editor editor = prefs.edit();
		try {
			if (metric) {
				cmLayout.setVisibility(View.VISIBLE);
				inchLayout.setVisibility(View.GONE);
				inchMode = false;
				// Stores false while showing metric, so that the next toggle calls this method
				// with false.
				editor.putBoolean("bool", false);

				// Checks if Set to Metric Unit or Imperial Unit

				int prefUnitHeight = prefs.getInt("unitHeight",
						getLocaleUnit());

				// The "unitHeight" value defaults to the locale result. Values 0 and 2 are kept as
				// metric; anything else is replaced by 0.
				if (!(prefUnitHeight == 0 || prefUnitHeight == 2)) {
					editor.putInt("unitHeight", 0);

				}

				// Committed before parsing the inch fields, so the mode change persists even if
				// the parse below throws.
				editor.commit();
				useMetric = true;
				// conversion code for inch to cm
				float inch1 = 0.0f;
				float inch2 = 0.0f;
				inch1 = Float.parseFloat(orZero(inch1Input.getText()
						.toString()));
				if (!inch2Input.getText().toString().equals(""))
					inch2 = Float
							.parseFloat(orZero(inch2Input.getText().toString()));

				// A feet value of 0 or an empty feet field skips the conversion and reloads the
				// saved centimetre height instead.
				if (inch1 > 0) {

					// Example: 5 ft 11 in gives (5 × 12 + 11) × 2.54 = 180.34, floored to 180.0.
					double value = ((inch1 * 12.0f) + inch2) * 2.54;

					if (Math.floor(value) == 0) {

						return;
					} else {
						heightInput.setText("" + Math.floor(value));
						instructionLabel
								.setText("TIP: Subtract 10 cm from your height when holding the phone at eye level");
					}

				} else
					loadSavedHeight();

			}

			else {
				cmLayout.setVisibility(View.GONE);
				inchLayout.setVisibility(View.VISIBLE);
				inchMode = true;
				editor.putBoolean("bool", true);

				// Checks if Set to Metric Unit or Imperial Unit
				int prefUnitHeight = prefs.getInt("unitHeight",
						getLocaleUnit());

				// Keeps 1, 3 or 4 as imperial values; anything else is replaced by 1.
				if (!(prefUnitHeight == 1)
						&& !(prefUnitHeight == 3 || prefUnitHeight == 4)) {
					editor.putInt("unitHeight", 1);

				}

				editor.commit();
				useMetric = false;
				ErrorLog.logMessage("Bool Called");
				// conversion code for cm to inches
				float inDouble = heightInput.getText().toString().equals("") ? 0.0f
						: Float.parseFloat(orZero(heightInput.getText()
								.toString().trim().replaceAll("[min\"ydcm']",
										"")));
				// Before parsing, the characters m, i, n, ", y, d, c and ' were stripped from the
				// text, so "180cm" reads as 180.
				double value = inDouble * 0.393701;
				// The inches are rounded before the split. For example, 180 cm gives 70.87 inches,
				// rounded to 71: 71 / 12 = 5 feet and 71 % 12 = 11 inches.
				int feet = (int) Math.round(value) / 12;
				inch1Input.setText("" + feet);
				int inches = (int) (Math.round(value) % 12);

				inch2Input.setText("" + inches);
				instructionLabel
						.setText("TIP: Subtract 4 inches from your height when holding the phone at eye level");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Null or blank input becomes "0" and anything else is trimmed, so parseFloat never receives
	 * an empty string.
	 */
	public String orZero(String str) {
		if (str == null)
			return "0";
		return str.trim().equals("") ? "0" : str.trim();
	}

	/**
	 * Fills the centimetre field from "kLensHeightInCM" (default 180) and the two inch fields from
	 * "I1" and "I2" (defaults 5 and 11). Errors are ignored.
	 */
	void loadSavedHeight() {
		try {
			float currentHeight = prefs.getFloat("kLensHeightInCM", 180f);

			// here check if current height bigger than we allow as maximum
			float def = prefs.getFloat("kLensHeightInMeter", 2.f) * 100.0f;
			ErrorLog.logMessage("DEFAULT: " + currentHeight
					+ "VALUE: " + def);
			// The cap comes from "kLensHeightInMeter" in metres (default 2, so 200 cm): a saved
			// 250 is shown as 200.0.
			if (currentHeight > def) {
				heightInput.setText(def + "");

			} else {
				heightInput.setText(currentHeight + "");
			}
			// Stored as floats but shown as whole numbers through the int cast.
			inch1Input.setText((int) prefs.getFloat("I1", 5) + "");
			inch2Input.setText((int) prefs.getFloat("I2", 11) + "");
		} catch (Exception e) {

		}

	}

	/**
	 * Combines both fields into total inches; empty fields count as 0.
	 */
	void checkMaxHeight() {
		float inchOne = (inch1Input.getText().toString().equals("")) ? 0
				: Float.parseFloat(orZero(inch1Input.getText().toString()));
		float inchTwo = (inch2Input.getText().toString().equals("")) ? 0
				: Float.parseFloat(orZero(inch2Input.getText().toString()));
		float inchValue = (inchOne * 12) + inchTwo;
		// Example: 6 ft 8 in is 80 inches, over 79, so an alert is shown and the fields are reset
		// to 6 and 7.
		if (inchValue > 79) {
			AlertDialog.Builder alert = new AlertDialog.Builder(Settings.this);
			alert.setMessage("The Maximum lens height is 6' 7''\n (79 inch)");
			alert.setPositiveButton("OK", null);
			AlertDialog dialog = alert.show();
			TextView messageText = (TextView) dialog
					.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
			dialog.show();
			inch1Input.setText("6");
			inch2Input.setText("7");
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The code 65536 matches the request sent by the advanced-settings button.
		if (requestCode == 65536)
			ErrorLog.logMessage(" Calculation check ");

	}

	/**
	 * Each case ends in break, including both branches of the slider toggle, so no case falls
	 * through.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.advancedsettingsButton:
			// This screen finishes right after launching advanced settings.
			startActivityForResult(new Intent(this, AdvancedSettings.class),
					65536);
			finish();

			break;
		case R.id.doneButton:
			try {
				// The range checks read the centimetre field in both unit modes. On a too-large or
				// too-small value the field is clamped and the screen stays open; otherwise the
				// height is saved and the screen closes.
				String heightValue = orZero(heightInput.getText().toString().trim());

				if (heightValue.equals(""))
					return;
				float currentHeight = Float.parseFloat(heightValue);
				float def = prefs.getFloat("kLensHeightInMeter", 2.f);
				ErrorLog.logMessage("MAXLENS "
						+ currentHeight + "Default" + def);

				// if user input set value bigger than our current max
				float maxHeightCm = def * 100.0f;
				// Example: a stored maximum of 2 m gives 200.0 cm, so 210 is replaced by 200.0.
				if (currentHeight > maxHeightCm) {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							Settings.this);
					alert.setMessage("The Maximum lens height is " + maxHeightCm
							+ "cm");
					alert.setPositiveButton("OK", null);
					AlertDialog dialog = alert.show();
					TextView messageText = (TextView) dialog
							.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
					dialog.show();
					heightInput.setText(maxHeightCm + "");
				} else {

					// if user input set value smaller than min value 10cm
					if (currentHeight < 10) {
						AlertDialog.Builder alert = new AlertDialog.Builder(
								Settings.this);
						alert.setMessage("The Minimum lens height is 10cm");
						alert.setPositiveButton("OK", null);
						AlertDialog dialog = alert.show();
						TextView messageText = (TextView) dialog
								.findViewById(android.R.id.message);
						messageText.setGravity(Gravity.CENTER);
						dialog.show();

						heightInput.setText("10");

					}

					else {
						// Metric path: saves the centimetre height and a "bool" of true, so the
						// next open shows centimetres.
						SharedPreferences.Editor editor = prefs.edit();

						if (useMetric) {
							cmLayout.setVisibility(View.VISIBLE);
							inchLayout.setVisibility(View.GONE);
							editor.putFloat(
									"kLensHeightInCM",
									Float.parseFloat(orZero(heightInput
											.getText().toString().trim())));

							editor.putBoolean("bool", useMetric);
							editor.commit();
							finish();
							System.out.println("BV : " + useMetric);

							ErrorLog.logMessage("TDone Button"
									+ useMetric);
						} else {
							// Imperial path: saves the typed feet and inches under "I1" and "I2"
							// before the fields are overwritten below.
							editor.putFloat(
									"I1",
									Float.parseFloat(orZero(inch1Input
											.getText().toString().trim())));
							editor.putFloat(
									"I2",
									Float.parseFloat(orZero(inch2Input
											.getText().toString().trim())));
							// Recomputes feet and inches from the centimetre field and saves them
							// under the separate keys "inch1" and "inch2".
							double value = Float
									.parseFloat(orZero(heightInput.getText()
											.toString().trim())) * 0.393701;
							int feet = (int) Math.round(value) / 12;
							inch1Input.setText("" + feet);
							editor.putFloat("inch1", feet);
							int inches = (int) (Math.round(value) % 12);
							inch2Input.setText("" + inches);
							editor.putFloat("inch2", inches);
							cmLayout.setVisibility(View.GONE);
							inchLayout.setVisibility(View.VISIBLE);
							System.out.println("BV : " + useMetric);
							ErrorLog.logMessage("Done Button"
									+ useMetric);
							editor.putBoolean("bool", useMetric);
							editor.commit();
							finish();
						}
					}
				}
			} catch (Exception e) {

			}
			break;

		case R.id.feedbackButton:

			String msgText = "Keep us motivated to update and improve EasyMeasure by "
					+ "rating it with 5 stars, or provide us direct feedback by email on what we should improve!";
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			alertDialogBuilder
					.setMessage(msgText)
					.setPositiveButton("Feedback",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									sendFeedbackEmail();
									dialog.dismiss();

								}
							})
					.setNegativeButton("Rate it!",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent rateIntent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id=com.renravel.easymeasure"));
									rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(rateIntent);

								}
							});

			AlertDialog alertDialog = alertDialogBuilder.show();
			TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);

			alertDialog.show();
			// handler and refreshTask are not declared in this class, so they come from
			// BaseActivity.
			handler.post(refreshTask);

			break;

		case R.id.moveonScreen:
			// Flips between "0" and "1", updating the field, the image and the stored preference
			// together.
			if(sliderPref.equals("0")){
				Log.e("Pref",sliderPref);
			moveOnScreen.setImageResource(R.drawable.slider_off);
			sliderPref="1";
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("hieghtslider", "1");
			edit.commit();
			break;
			}else{
				Log.e("Pref",sliderPref);
				moveOnScreen.setImageResource(R.drawable.slider);
				sliderPref="0";
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("hieghtslider", "0");
				edit.commit();
				break;
				}
			
		case R.id.UnitShuffle:

			// Passes the inverse flag stored by the last applyUnitMode call, which switches to the
			// other unit.
			applyUnitMode(prefs.getBoolean("bool", true));
			break;

		case R.id.calibrateButton:
			showCalibrationDialog();
			break;

		case R.id.upgradeButton:
			startActivity(new Intent(this, Upgrade_Box_Screen.class));
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_screen);

		// Must come before initViews, which reads from prefs straight away.
		prefs = Settings.this.getSharedPreferences("easymeasure", 0);

		initViews();

		// registers the click listeners and releases the shared camera
		new Thread(new Runnable() {
			public void run() {
				setClickListeners();
				try {
					// Stops the preview, clears the callback and releases the camera; nulling the
					// static field makes later checks skip it. Failures are ignored.
					if (CameraPreview.camera != null) {
						CameraPreview.camera.stopPreview();
						CameraPreview.camera.setPreviewCallback(null);
						CameraPreview.camera.release();
						CameraPreview.camera = null;
					}
				} catch (Exception e) {
				}

			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and on every return to the screen, so the fields show the saved
		// values, capped at the stored maximum.
		loadSavedHeight();
	}

	/**
	 * Returns 1 for the countries US, LR and MM and 0 for all others; used only as the default for
	 * "unitHeight".
	 */
	public int getLocaleUnit() {
		String country = Locale.getDefault().getCountry();
		Log.d("LOCALE", country);
		if ("US".equals(country))
			return 1;
		else if ("LR".equals(country))
			return 1;
		else if ("MM".equals(country))
			return 1;
		else
			return 0;

	}

}
