/*
 * Builds a settings screen for a camera add-on: it restores stored choices into buttons, radio
 * buttons, switches and number fields, and writes each change straight back to the
 * "SLexiPrefsFile" preferences through commit. The close button, the back key and the upgrade
 * button all go through one Handler, which returns to MainActivity after 500 ms; the upgrade path
 * also passes a purchase request as extras. The install check, the switches and the number fields
 * are set up only when the activity starts without extras. A final check on the screen's
 * proportions can shrink the scroll area and hide the descriptive views.
 */
package com.selronor.lexi_bike;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

public class LCCameraActivity extends Activity {
    /**
     * Opened once in onCreate. The listeners reopen the same file by name, so every read here and
     * every write below go to one shared preferences store, and each change is saved at once
     * rather than when the screen closes.
     */
    SharedPreferences mSettings;
    Context mCon = null;
    Activity mAct = null;

    /**
     * Created in onCreate on the main thread. Both navigation runnables are posted to it, so it
     * must exist before any button tap or back press can reach it.
     */
    private Handler handler;
    /**
     * Returns to MainActivity with no extras, finishes this activity and fades between them. It is
     * posted both by the close button and by onBackPressed.
     */
    Runnable irun = new Runnable() {
        @Override
        public void run() {
            Intent i = new Intent(LCCameraActivity.this, MainActivity.class);
            startActivity(i);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };
    /**
     * Does the same return as irun, but adds "type" and "itemName" extras so MainActivity receives
     * a purchase request for that item.
     */
    Runnable irun2 = new Runnable() {
        @Override
        public void run() {
            Intent i = new Intent(LCCameraActivity.this, MainActivity.class);
            i.putExtra("type", "purchase");
            i.putExtra("itemName", "camera01");
            startActivity(i);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView; the platform throws if a window
        // feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_lccamera);

        // mAct is the activity itself and is used as the Toast context. mCon is the application
        // context and is handed to the install check.
        mAct = this;
        mCon = getApplicationContext();

        mSettings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
        handler = new Handler();

        Button closeButton = findViewById(R.id.buttonClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Navigation runs 500 ms after the tap, not at once. A second tap replaces the
                // pending runnable.
                handler.removeCallbacks(irun);
                handler.postDelayed(irun, 500);
            }
        });

        Button upButton = findViewById(R.id.buttonUpgrade);
        String msg;
        // Refreshes the static flag on MainActivity from storage, so it holds the last saved
        // value. When it is true the upgrade button is disabled and gets no click listener.
        MainActivity.mLccameraUser = mSettings.getBoolean("lccameraUser", false);
        if (MainActivity.mLccameraUser) {
            msg = "Already purchased";
            upButton.setText(msg);
            upButton.setEnabled(false);
        } else {
            // A stored value of 0 means no finish time was recorded, and the button then keeps the
            // text from its layout.
            long mFinishTime = mSettings.getLong("finishlccameraTime", 0);
            if (mFinishTime != 0) {
                msg = "";
                // diff is the number of milliseconds left. For example, 5,400,000 ms gives h =
                // 5,400,000 / 3,600,000 = 1, and the remainder of 1,800,000 divided by 60,000
                // gives m = 30. A finish time already past makes diff zero or negative, which
                // picks the other string resource.
                long diff = mFinishTime - System.currentTimeMillis();
                if (diff > 0) {
                    //hour
                    int h = (int) (diff / TimeUnit.HOURS.toMillis(1));
                    // The int cast truncates the float quotient, so partial minutes are dropped: a
                    // remainder of 59,999 ms shows as 0 minutes.
                    int m = (int) ((float) (diff % TimeUnit.HOURS.toMillis(1)) / TimeUnit.MINUTES.toMillis(1));
                    msg = getString(R.string.help_text_99) + h + getString(R.string.tts_time_6) + " " + m + getString(R.string.tts_time_2);
                } else {
                    msg = getString(R.string.help_text_98);
                }
                upButton.setText(msg);
            }

            upButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Unlike the close button, this does not remove an earlier pending irun2
                    // first, so each tap queues its own delayed hand-off.
                    handler.postDelayed(irun2, 500);
                }
            });
        }
        Button visitButton = findViewById(R.id.buttonVisit);
        // The base address comes from storage, with a built-in fallback when it is absent. The
        // path and anchor are appended as plain text, so the stored base must not already end in
        // them.
        String url = mSettings.getString("serverURL", "http://server.example");
        visitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent bintent = new Intent(Intent.ACTION_VIEW, Uri.parse(url+"/site.example/camera.html#div_visit"));
                startActivity(bintent);
            }
        });

        // Restores the three-way choice before the group listener is attached, so restoring does
        // not write anything back. A stored value other than 0, 1 or 2 leaves no radio button
        // checked.
        int cType = mSettings.getInt("cameraAppFeatures", 0);
        switch(cType) {
            case 0:
                RadioButton radNo = findViewById(R.id.radioButtonNo);
                radNo.setChecked(true);
                break;
            case 1:
                RadioButton radYes = findViewById(R.id.radioButtonYes);
                radYes.setChecked(true);
                break;
            case 2:
                RadioButton radYes2 = findViewById(R.id.radioButtonYes2);
                radYes2.setChecked(true);
                break;
        }

        RadioGroup sGrp = findViewById(R.id.radioGroup);
        sGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Instead of using checkedId, this asks each button whether it is checked and
                // saves 0, 1 or 2 to match. If none is checked, nothing is put, and the commit
                // saves no change.
                RadioButton radNo = findViewById(R.id.radioButtonNo);
                RadioButton radYes = findViewById(R.id.radioButtonYes);
                RadioButton radYes2 = findViewById(R.id.radioButtonYes2);
                SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                if (radNo.isChecked()) {
                    editor.putInt("cameraAppFeatures", 0);
                } else if (radYes.isChecked()) {
                    editor.putInt("cameraAppFeatures", 1);
                } else if (radYes2.isChecked()) {
                    editor.putInt("cameraAppFeatures", 2);
                }
                editor.commit();
            }
        });

        Intent it = getIntent();
        // With extras present, this whole block is skipped. The switches and number fields then
        // keep their layout state, and edits to them are not saved.
        if (it.getExtras() == null) {
            // The package name to check comes from storage, with a fixed default when no name is
            // stored.
            String iName = mSettings.getString("lccameraPkg", "com.selronor.usbcameraviewer");

            TextView textInstalled = findViewById(R.id.textViewInstalled);
            TextView guide = findViewById(R.id.textViewGuide);
            // When the check reports the package as not installed, the guide text is replaced and
            // the choice is forced back to 0. The group listener is already attached at this
            // point, so this setChecked also stores 0.
            if (SUtil.IsInstallApp(mCon, iName) == false) {
                Toast.makeText(mAct, getString(R.string.help_text_65), Toast.LENGTH_LONG).show();
                guide.setText(R.string.help_text_65);
                RadioButton radNo = findViewById(R.id.radioButtonNo);
                radNo.setChecked(true);
            } else {
                guide.setText(R.string.help_text_66);
                textInstalled.setText("Already Installed");
            }

            // Each flag defaults to false when its key is absent, which matches the unchecked
            // state a switch starts in.
            boolean bCameraMediaButton = mSettings.getBoolean("onCameraMediaButton", false);
            boolean bCameraPlugIn = mSettings.getBoolean("onCameraPlugin", false);
            boolean bCameraPlugOff = mSettings.getBoolean("onCameraPlugoff", false);
            boolean bCameraVideoIn = mSettings.getBoolean("onCameraVideoin", false);
            boolean bCameraVideoOff = mSettings.getBoolean("onCameraVideooff", false);
            boolean bCameraAlwaysOn = mSettings.getBoolean("onCameraAlways", false);
            boolean bCameraStopped = mSettings.getBoolean("onCameraStopped", false);
            boolean bCameraReverseX = mSettings.getBoolean("onCameraReverseX", false);
            boolean bCameraReverseY = mSettings.getBoolean("onCameraReverseY", false);
            boolean bCameraMultiWindow = mSettings.getBoolean("onCameraMultiWindow", false);

            final Switch switchCameraMediaButton = findViewById(R.id.switchCameraMediaButton);
            // Each switch gets its listener before setChecked. Restoring a stored true therefore
            // changes the state, fires the listener and saves the same value again. Restoring
            // false leaves the state unchanged, so no callback runs and nothing is written.
            switchCameraMediaButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("onCameraMediaButton", isChecked);
                    editor.commit();
                }
            });
            switchCameraMediaButton.setChecked(bCameraMediaButton);


            final Switch switchCameraPlugIn = findViewById(R.id.switchCameraPlugin);
            switchCameraPlugIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("onCameraPlugin", isChecked);
                    editor.commit();
                }
            });
            switchCameraPlugIn.setChecked(bCameraPlugIn);

            final Switch switchCameraPlugOff = findViewById(R.id.switchCameraPlugoff);
            switchCameraPlugOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("onCameraPlugoff", isChecked);
                    editor.commit();
                }
            });
            switchCameraPlugOff.setChecked(bCameraPlugOff);

            final Switch switchCameraVideoIn = findViewById(R.id.switchCameraVideoin);
            switchCameraVideoIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("onCameraVideoin", isChecked);
                    editor.commit();
                }
            });
            switchCameraVideoIn.setChecked(bCameraVideoIn);

            final Switch switchCameraVideoOff = findViewById(R.id.switchCameraVideooff);
            switchCameraVideoOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("onCameraVideooff", isChecked);
                    editor.commit();
                }
            });
            switchCameraVideoOff.setChecked(bCameraVideoOff);

            final Switch switchCameraAlways = findViewById(R.id.switchCameraAlways);
            switchCameraAlways.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("onCameraAlways", isChecked);
                    editor.commit();
                }
            });
            switchCameraAlways.setChecked(bCameraAlwaysOn);

            final Switch switchCameraStopped = findViewById(R.id.onStoppedBackCamera);
            switchCameraStopped.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("onCameraStopped", isChecked);
                    editor.commit();
                    editor.commit();
                }
            });
            switchCameraStopped.setChecked(bCameraStopped);

            final Switch switchCameraReverseX = findViewById(R.id.switchCameraReverseX);
            switchCameraReverseX.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("onCameraReverseX", isChecked);
                    editor.commit();
                    editor.commit();
                }
            });
            switchCameraReverseX.setChecked(bCameraReverseX);

            final Switch switchCameraReverseY = findViewById(R.id.switchCameraReverseY);
            switchCameraReverseY.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("onCameraReverseY", isChecked);
                    editor.commit();
                    editor.commit();
                }
            });
            switchCameraReverseY.setChecked(bCameraReverseY);

            final Switch switchMediaMultiWindow = findViewById(R.id.switchSetMultiWindow);
            switchMediaMultiWindow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("onCameraMultiWindow", isChecked);
                    editor.commit();
                    // The four fields follow the switch. Their enabled state at
                    // creation comes from the stored flag, read further down.
                    {
                        EditText thirdWindowX = findViewById(R.id.editTextThirdWindow1);
                        EditText thirdWindowY = findViewById(R.id.editTextThirdWindow2);
                        EditText thirdWindoWRate = findViewById(R.id.editTextThirdWindow3);
                        EditText thirdWindowHRate = findViewById(R.id.editTextThirdWindow4);

                        thirdWindowX.setEnabled(isChecked);
                        thirdWindowY.setEnabled(isChecked);
                        thirdWindoWRate.setEnabled(isChecked);
                        thirdWindowHRate.setEnabled(isChecked);
                    }
                    editor.commit();
                }
            });
            switchMediaMultiWindow.setChecked(bCameraMultiWindow);

            EditText thirdWindowX = findViewById(R.id.editTextThirdWindow1);
            // Looks up the extra-window key first; if it is missing, it falls back to the stored
            // media-window value, and then to 0. The watcher is added after setText, so showing
            // the initial value writes nothing.
            int dxPosition = mSettings.getInt("xThirdWindow", mSettings.getInt("xMediaWindow",0));
            thirdWindowX.setEnabled(bCameraMultiWindow);
            thirdWindowX.setText(dxPosition+"");
            thirdWindowX.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String strDx = s.toString();
                    // Empty text is ignored. Text that is not a valid int, such as a lone minus
                    // sign or a number beyond Integer.MAX_VALUE, throws inside the try and is
                    // dropped, leaving the stored value unchanged. Negative numbers parse normally
                    // and are stored.
                    if (strDx == null || strDx.length()<1) return;

                    try {
                        int dx = Integer.parseInt(strDx);

                        final SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("xThirdWindow", dx);
                        editor.commit();
                    } catch (Exception e) {}
                }
            });
            EditText thirdWindowY = findViewById(R.id.editTextThirdWindow2);
            // Uses the same fallback order as the X field: its own key, then the media-window key,
            // then 0.
            int dyPosition = mSettings.getInt("yThirdWindow", mSettings.getInt("yMediaWindow",0));
            thirdWindowY.setEnabled(bCameraMultiWindow);
            thirdWindowY.setText(dyPosition+"");
            thirdWindowY.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The rules match the X field: empty or unparsable text keeps the previous
                    // stored value.
                    String strDy = s.toString();
                    if (strDy == null || strDy.length()<1) return;

                    try {
                        int dy = Integer.parseInt(strDy);
                        final SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("yThirdWindow", dy);
                        editor.commit();
                    } catch (Exception e) {}
                }
            });

            EditText thirdWindowW = findViewById(R.id.editTextThirdWindow3);
            // Falls back to the stored media-window width, and then to 0, when no extra-window
            // width has been saved.
            int dwWidth = mSettings.getInt("wThirdWindow", mSettings.getInt("wMediaWindow",0));
            thirdWindowW.setEnabled(bCameraMultiWindow);
            thirdWindowW.setText(dwWidth+"");
            thirdWindowW.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String strDw = s.toString();
                    if (strDw == null || strDw.length()<1) return;

                    try {
                        // Saves any value that parses as an int, including 0 and negative numbers.
                        int dw = Integer.parseInt(strDw);
                        final SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("wThirdWindow", dw);
                        editor.commit();
                    } catch (Exception e) {}
                }
            });

            EditText thirdWindowH = findViewById(R.id.editTextThirdWindow4);
            // Falls back to the stored media-window height, and then to 0, when no extra-window
            // height has been saved.
            int dhHeight = mSettings.getInt("hThirdWindow", mSettings.getInt("hMediaWindow",0));
            thirdWindowH.setEnabled(bCameraMultiWindow);
            thirdWindowH.setText(dhHeight+"");
            thirdWindowH.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String strDh = s.toString();
                    if (strDh == null || strDh.length()<1) return;

                    try {
                        // Like the other three extra-window fields, this one writes on every edit,
                        // so typing 480 commits 4, then 48, then 480.
                        int dh = Integer.parseInt(strDh);
                        final SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("hThirdWindow", dh);
                        editor.commit();
                    } catch (Exception e) {}
                }
            });

            // Defaults apply when nothing is stored: a 720 by 480 size and an icon offset of 25,
            // 25.
            int width = mSettings.getInt("onCameraWidth", 720);
            int height = mSettings.getInt("onCameraHeight", 480);
            int positionX = mSettings.getInt("onCameraIconPositionX", 25);
            int positionY = mSettings.getInt("onCameraIconPositionY", 25);

            EditText editTextWidth = findViewById(R.id.editTextNumberWidth);
            editTextWidth.setText(width+"");
            editTextWidth.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    String strWidth = editable.toString();
                    if (strWidth == null || strWidth.length() <= 1) return;

                    try {
                        int width = Integer.parseInt(strWidth);
                        // A negative width is shown in the field but not stored. The previous
                        // value stays in place.
                        if(width < 0) return;

                        SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("onCameraWidth", width);
                        editor.commit();
                    } catch (Exception e) {}
                }
            });


            EditText editTextHeight = findViewById(R.id.editTextNumberHeight);
            editTextHeight.setText(height+"");
            editTextHeight.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    String strHeight = editable.toString();
                    if (strHeight == null || strHeight.length() <= 1) return;

                    try {
                        int height = Integer.parseInt(strHeight);
                        // As with width, a negative height is not saved, and parse failures are
                        // dropped by the catch.
                        if(height < 0) return;

                        SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("onCameraHeight", height);
                        editor.commit();
                    } catch(Exception e) {}
                }
            });

            EditText editTextPositionX = findViewById(R.id.editTextNumberPositionX);
            editTextPositionX.setText(positionX+"");
            editTextPositionX.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    String strPositionX = editable.toString();
                    if (strPositionX == null || strPositionX.length() < 1) return;

                    try {
                        int positionX = Integer.parseInt(strPositionX);
                        // Zero is accepted and stored, while any negative position is skipped.
                        // Empty or unparsable text also leaves the stored value as it was.
                        if(positionX < 0) return;

                        SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("onCameraIconPositionX", positionX);
                        editor.commit();
                    } catch (Exception e) {}

                }
            });

            EditText editTextPositionY = findViewById(R.id.editTextNumberPositionY);
            editTextPositionY.setText(positionY+"");
            editTextPositionY.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    String strPositionY = editable.toString();
                    if (strPositionY == null || strPositionY.length() < 1) return;

                    try {
                        int positionY = Integer.parseInt(strPositionY);
                        // Follows the same rules as the X position. Each accepted keystroke
                        // commits the running value at once.
                        if(positionY < 0) return;

                        SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("onCameraIconPositionY", positionY);
                        editor.commit();
                    } catch (Exception e) {}

                }
            });

        }

        // Applies only when the screen is more than twice as wide as it is tall. At 2400 by 1080
        // the check passes, since 2400 > 2160; at 1920 by 1080 it fails. The scroll area is then
        // fixed at 200 pixels high, and the descriptive texts and visit button are hidden. This
        // runs whether or not the activity started with extras.
        if((SUtil.GetScreenWidth(this) > SUtil.GetScreenHeight(this)*2)) {
            ScrollView scroll = findViewById(R.id.scroll_camera);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200);
            scroll.setLayoutParams(params);

            TextView textDesc1 = findViewById(R.id.textView24);
            TextView textDesc3 = findViewById(R.id.textViewGuide);
            TextView textDesc4 = findViewById(R.id.textViewInstalled);
            Button buttonVisit = findViewById(R.id.buttonVisit);
            textDesc1.setVisibility(View.GONE);
            textDesc3.setVisibility(View.GONE);
            textDesc4.setVisibility(View.GONE);
            buttonVisit.setVisibility(View.GONE);
        }
    }
    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour: super is not called, so the screen closes only when
        // irun runs 500 ms later. It shares that pending runnable with the close button, and each
        // press cancels it and posts it again.
        handler.removeCallbacks(irun);
        handler.postDelayed(irun, 500);
    }
    void _init(Context pCon) {

    }
}
