/*
 * Shows a preset picker whose layout, option indexes and preset meanings depend on
 * MainActivity.BUILD_TO, and writes the chosen preset into the private preferences file before
 * passing control to MainActivity. A radio listener turns the checked button into mSelectedItem.
 * The apply button or the back key then opens a confirmation dialog whose YES handler resets a
 * fixed set of boolean keys, sets the keys of the chosen preset, optionally stores the recommended
 * startup package, commits, and posts irun or irun2 after 500 ms. A checkbox, filled from
 * _getRecommendApp in onCreate and rechecked in onResume, decides through mUseRecommendApp whether
 * that package is written. All callbacks run on the main thread and share mSelectedItem, mPkg and
 * mUseRecommendApp.
 */
package com.selronor.lexi_bike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class GuidanceActivity extends Activity {

    /**
     * Created in onCreate with the no-argument constructor, so it posts to the main thread's
     * looper. Every delayed launch of irun or irun2 goes through it, which means the runnables
     * touch the activity on the same thread as the listeners.
     */
    private Handler handler;
    /**
     * Candidate startup package from _getRecommendApp, or the sentinel "empty" when none is found.
     * The store dialog can overwrite it with a fallback package, and the checkbox listener
     * recomputes it on each toggle. It is null until onCreate assigns it; onResume reads it, which
     * is fine because onResume always follows onCreate.
     */
    String mPkg;
    /**
     * This activity itself, assigned in onCreate. It serves as the Context for dialogs, toasts and
     * helper calls made from inside anonymous listeners, where "this" would be the listener
     * instead.
     */
    Activity mAct = null;
    /**
     * Preset index chosen in the radio group. -1 means nothing is chosen and blocks apply and
     * back. Values from 0 up select a case in the flavor's apply dialog: 0 to 7 for pro and desk,
     * 0 to 5 for toon and bike. 101 marks a premium option picked without the upgrade, and is
     * passed to MainActivity as the key extra.
     */
    int mSelectedItem = -1;
    /**
     * Handle on the private preferences file opened in onCreate. Every preference read and write
     * in this class goes through it, including the side-effect writes in _getRecommendApp.
     */
    SharedPreferences mSettings;
    /**
     * When true, the YES handlers also store mPkg under startupPkg. onCreate, onResume and the
     * checkbox listener keep it in step with the checkbox.
     */
    Boolean mUseRecommendApp = false;

    /**
     * Returns the package to recommend as the startup app, or "empty". A recommendApp preference
     * other than "empty" wins outright. Otherwise the build flavor and the system language choose
     * an ordered candidate list, and the first installed package in that list is returned. Some
     * picks also commit includeSystemApp as true, so a call can write preferences even though it
     * looks like a lookup. The checkbox listener calls it again on each toggle, so a package
     * installed in the meantime is found then.
     */
    private String _getRecommendApp () {
        String recommendApp = mSettings.getString("recommendApp", "empty");

        if (!recommendApp.equals("empty")) return recommendApp;

        // Reads the device-wide locale through the system Resources rather than this app's
        // configuration, so the language tests follow the device setting.
        Locale locale = Resources.getSystem().getConfiguration().locale;
        // The desk flavor has a single candidate. When it is installed, includeSystemApp is
        // committed as true before the package is returned.
        if (MainActivity.BUILD_TO.equals("desk")) {
            if (SUtil.IsInstallApp(this, "com.google.android.youtube") == true) {
                // commit writes synchronously, so the flag is stored before the method returns,
                // even if the caller never writes anything itself.
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putBoolean("includeSystemApp", true);
                editor.commit();
                return "com.google.android.youtube";
            }
        } else if (MainActivity.BUILD_TO.equals("toon")) {
            if (SUtil.IsInstallApp(this, "com.nhn.android.webtoon") == true) {
                return "com.nhn.android.webtoon";
            }
        } else if (MainActivity.BUILD_TO.equals("bike")) {
            // The bike flavor tries three packages in order on a Korean-language device and a
            // different three otherwise. In the second list, only its second entry commits
            // includeSystemApp.
            if (locale.getLanguage().equals("ko")) {
                if (SUtil.IsInstallApp(this, "com.locnall.KimGiSa") == true) {
                    return "com.locnall.KimGiSa";
                } else if (SUtil.IsInstallApp(this, "com.skt.tmap.ku") == true) {
                    return "com.skt.tmap.ku";
                } else if (SUtil.IsInstallApp(this, "com.nhn.android.nmap") == true) {
                    return "com.nhn.android.nmap";
                }
            } else {
                if (SUtil.IsInstallApp(this, "com.waze") == true) {
                    return "com.waze";
                } else if (SUtil.IsInstallApp(this, "com.google.android.apps.maps") == true) {
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putBoolean("includeSystemApp", true);
                    editor.commit();
                    return "com.google.android.apps.maps";
                } else if (SUtil.IsInstallApp(this, "com.google.android.apps.mapslite") == true) {
                    return "com.google.android.apps.mapslite";
                }
            }
        } else {
            // Any other flavor has separate three-package orders for Japanese, Korean and all
            // other languages. For example, a Korean device with only the second and third Korean
            // candidates installed gets the second one, because each else-if stops at the first
            // installed match.
            if (locale.getLanguage().equals("ja")) {
                if (SUtil.IsInstallApp(this, "jp.co.yahoo.android.apps.navi") == true) {
                    return "jp.co.yahoo.android.apps.navi";
                } else if (SUtil.IsInstallApp(this, "com.google.android.apps.maps") == true) {
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putBoolean("includeSystemApp", true);
                    editor.commit();
                    return "com.google.android.apps.maps";
                } else if (SUtil.IsInstallApp(this, "com.google.android.apps.mapslite") == true) {
                    return "com.google.android.apps.mapslite";
                }
            } else if (locale.getLanguage().equals("ko")) {
                if (SUtil.IsInstallApp(this, "com.skt.tmap.ku") == true) {
                    return "com.skt.tmap.ku";
                } else if (SUtil.IsInstallApp(this, "com.nhn.android.nmap") == true) {
                    return "com.nhn.android.nmap";
                } else if (SUtil.IsInstallApp(this, "com.locnall.KimGiSa") == true) {
                    return "com.locnall.KimGiSa";
                }
            } else {
                if (SUtil.IsInstallApp(this, "com.waze") == true) {
                    return "com.waze";
                } else if (SUtil.IsInstallApp(this, "com.google.android.apps.maps") == true) {
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putBoolean("includeSystemApp", true);
                    editor.commit();
                    return "com.google.android.apps.maps";
                } else if (SUtil.IsInstallApp(this, "com.google.android.apps.mapslite") == true) {
                    return "com.google.android.apps.mapslite";
                }
            }
        }
        // Reached when no candidate is installed. The sentinel is used throughout this class
        // instead of null, and callers compare against "empty" before using the result.
        return "empty";
    }

    /**
     * Launches MainActivity and finishes this activity. With a selection set, it adds type "guide"
     * and the selection as key. With -1, MainActivity is started without extras. The pro-flavor
     * apply handler, the close button and the pro premium gate post it.
     */
    Runnable irun = new Runnable() {
        @Override
        public void run() {
            Intent i = new Intent(GuidanceActivity.this, MainActivity.class);

            if (mSelectedItem == -1) {
                // nothing
            } else {
                i.putExtra("type", "guide");
                i.putExtra("key", mSelectedItem);
            }
            // finish comes right after starting the next activity so this screen leaves the back
            // stack. The transition override after it replaces the default animation with a fade.
            startActivity(i);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };

    /**
     * Same as irun, but the extras are tagged "guide_bike". The desk, toon and bike apply handlers
     * post it, as do their premium gates. For example, a desk user without the upgrade who taps
     * the first premium button reaches MainActivity with type "guide_bike" and key 101.
     */
    Runnable irun2 = new Runnable() {
        @Override
        public void run() {
            Intent i = new Intent(GuidanceActivity.this, MainActivity.class);

            if (mSelectedItem == -1) {
                // nothing
            } else {
                i.putExtra("type", "guide_bike");
                i.putExtra("key", mSelectedItem);
            }
            startActivity(i);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };

    /**
     * Asks for confirmation and, on YES, rewrites the preset flags for the desk flavor. The
     * handler first clears a fixed list of boolean keys and sets a few defaults true, then
     * overlays the keys of the preset at mSelectedItem. Every preset therefore starts from the
     * same baseline for all keys in that list. The desk list also covers the ad, USB, Bluetooth
     * and headset keys. No, or dismissing the dialog, leaves preferences untouched and keeps this
     * activity open.
     */
    private void _applyDesk() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
        builder.setTitle(getString(R.string.guidance_text_100));
        builder.setMessage(getString(R.string.guidance_text_101));
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The reset and the preset go into one editor and one commit, so both reach the
                // file together and no reader sees a half-reset state from this handler.
                SharedPreferences.Editor mEditor = mSettings.edit();

                mEditor.putBoolean("onMannerMode", false);
                mEditor.putBoolean("onWIFI", false);
                mEditor.putBoolean("goHomescreen", false);
                mEditor.putBoolean("offTMap", false);
                mEditor.putBoolean("offHotspot", false);
                mEditor.putBoolean("callMap", false);
                mEditor.putBoolean("powerOffReady", false);
                mEditor.putBoolean("offOnlyDataApp", false);
                mEditor.putBoolean("onAirplaneMode", false);
                mEditor.putBoolean("offMobileData", false);
                mEditor.putBoolean("stopMusic2", false);
                mEditor.putBoolean("offAutoRotation", false);
                mEditor.putBoolean("runDeviceCare", false);
                mEditor.putBoolean("runSmartThings", false);
                mEditor.putBoolean("onGPS", false);
                mEditor.putBoolean("onSoundMode", false);
                mEditor.putBoolean("offWIFI", false);
                mEditor.putBoolean("startupControlVol", false);
                mEditor.putBoolean("powerMode", false);
                mEditor.putBoolean("onHotspot", false);
                mEditor.putBoolean("onAirButton", false);
                mEditor.putBoolean("stopMusic", false);
                mEditor.putBoolean("onAutoClick", false);
                mEditor.putBoolean("onOnlyDataApp", false);
                mEditor.putBoolean("offAirplaneMode", false);
                mEditor.putBoolean("onMobileData", false);
                mEditor.putBoolean("onSpeakSMS", false);
                mEditor.putBoolean("onSpeakInfo", false);
                mEditor.putBoolean("onSpeakNotification", false);
                mEditor.putBoolean("onAutoRotation", false);
                mEditor.putBoolean("forcePowerMode", false);
                mEditor.putBoolean("waitInternetMode", false);
                // Baseline true values: voice guidance, startup and fast airplane mode stay on
                // unless a case below turns them off.
                mEditor.putBoolean("onVoiceGuidance", true);
                mEditor.putBoolean("startup", true);
                mEditor.putBoolean("fastAirplaneMode", true);
                mEditor.putBoolean("succeededAirplaneModeOff3", false);
                mEditor.putBoolean("succeededAirplaneModeOn3", false);
                mEditor.putBoolean("offGPS", false);

                mEditor.putBoolean("exitLexibyReady", false);
                mEditor.putBoolean("startNFC", false);
                mEditor.putBoolean("onFlashLight", false);
                mEditor.putBoolean("onExitButton", false);
                mEditor.putBoolean("allNFCMode", false);
                mEditor.putBoolean("onResponseClick", false);

                mEditor.putBoolean("onMuteAds", false);
                mEditor.putBoolean("onAlwaysAds", false);

                mEditor.putBoolean("usbOn", false);
                mEditor.putBoolean("usbOff", false);

                mEditor.putBoolean("bluetoothOnMode", false);
                mEditor.putBoolean("bluetoothOffMode", false);
                mEditor.putBoolean("headsetOnMode", false);
                mEditor.putBoolean("headsetOffMode", false);

                // Cases 0 to 2 and 5 to 7 form two groups of three that differ only in that the
                // later group turns voice and simple guidance off. Case 3 instead adds the
                // Bluetooth and headset keys, and case 4 the USB keys. Neither of those sets the
                // NFC or exit-button keys. Any index without a case keeps only the baseline.
                switch (mSelectedItem) {
                    case 0:
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("startNFC", true);
                        mEditor.putBoolean("allNFCMode", true);

                        mEditor.putBoolean("goHomescreen", true);
                        mEditor.putBoolean("onExitButton", true);
                        mEditor.putBoolean("bikeModeOn", true);

                        mEditor.putBoolean("onResponseClick", true);

                        mEditor.putBoolean("onAlwaysAds", true);
                        break;
                    case 1:
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("startNFC", true);
                        mEditor.putBoolean("allNFCMode", true);
                        // Case 1 is case 0 plus exitLexibyReady. The same pairing holds between
                        // cases 5 and 6.
                        mEditor.putBoolean("exitLexibyReady", true);

                        mEditor.putBoolean("goHomescreen", true);
                        mEditor.putBoolean("onExitButton", true);
                        mEditor.putBoolean("bikeModeOn", true);

                        mEditor.putBoolean("onResponseClick", true);

                        mEditor.putBoolean("onAlwaysAds", true);
                        break;
                    // Case 2 is case 0 without the two NFC keys.
                    case 2:
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("goHomescreen", true);
                        mEditor.putBoolean("onExitButton", true);
                        mEditor.putBoolean("bikeModeOn", true);

                        mEditor.putBoolean("onResponseClick", true);

                        mEditor.putBoolean("onAlwaysAds", true);
                        break;
                    case 3:
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("goHomescreen", true);
                        mEditor.putBoolean("bikeModeOn", true);

                        mEditor.putBoolean("onResponseClick", true);

                        mEditor.putBoolean("onAlwaysAds", true);

                        mEditor.putBoolean("bluetoothOnMode", true);
                        mEditor.putBoolean("bluetoothOffMode", true);
                        mEditor.putBoolean("headsetOnMode", true);
                        mEditor.putBoolean("headsetOffMode", true);
                        break;
                    case 4:
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("goHomescreen", true);
                        mEditor.putBoolean("bikeModeOn", true);

                        mEditor.putBoolean("onResponseClick", true);

                        mEditor.putBoolean("onAlwaysAds", true);

                        mEditor.putBoolean("usbOn", true);
                        mEditor.putBoolean("usbOff", true);
                        break;
                    case 5:
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("startNFC", true);
                        mEditor.putBoolean("allNFCMode", true);

                        mEditor.putBoolean("goHomescreen", true);
                        mEditor.putBoolean("onVoiceGuidance", false);
                        mEditor.putBoolean("onSimpleGuidance", false);
                        mEditor.putBoolean("onExitButton", true);
                        mEditor.putBoolean("bikeModeOn", true);

                        mEditor.putBoolean("onResponseClick", true);

                        mEditor.putBoolean("onAlwaysAds", true);
                        break;
                    case 6:
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("startNFC", true);
                        mEditor.putBoolean("allNFCMode", true);
                        mEditor.putBoolean("exitLexibyReady", true);

                        mEditor.putBoolean("goHomescreen", true);
                        mEditor.putBoolean("onVoiceGuidance", false);
                        mEditor.putBoolean("onSimpleGuidance", false);
                        mEditor.putBoolean("onExitButton", true);
                        mEditor.putBoolean("bikeModeOn", true);

                        mEditor.putBoolean("onResponseClick", true);

                        mEditor.putBoolean("onAlwaysAds", true);
                        break;
                    case 7:
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("goHomescreen", true);
                        mEditor.putBoolean("onVoiceGuidance", false);
                        mEditor.putBoolean("onSimpleGuidance", false);
                        mEditor.putBoolean("onExitButton", true);
                        mEditor.putBoolean("bikeModeOn", true);

                        mEditor.putBoolean("onResponseClick", true);

                        mEditor.putBoolean("onAlwaysAds", true);
                        break;
                }

                // The recommended package is written only when the checkbox left mUseRecommendApp
                // true. Otherwise any startupPkg already stored stays as it is.
                if (mUseRecommendApp) mEditor.putString("startupPkg", mPkg);

                // commit writes synchronously, so the values are stored before MainActivity is
                // launched half a second later.
                mEditor.commit();

                // The desk flavor hands over through irun2, carrying the chosen index as key.
                handler.postDelayed(irun2, 500);
            }
        });

        // No writes nothing and leaves the user on this screen to choose again.
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.

            }
        });

        builder.show();
    }


    /**
     * Toon counterpart of _applyDesk. It uses the same confirmation and the same baseline reset,
     * minus the USB, Bluetooth and headset keys. Its six presets each turn auto rotation on. On
     * YES it commits and hands over through irun2.
     */
    private void _applyToon() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
        builder.setTitle(getString(R.string.guidance_text_100));
        builder.setMessage(getString(R.string.guidance_text_101));
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences.Editor mEditor = mSettings.edit();

                mEditor.putBoolean("onMannerMode", false);
                mEditor.putBoolean("onWIFI", false);
                mEditor.putBoolean("goHomescreen", false);
                mEditor.putBoolean("offTMap", false);
                mEditor.putBoolean("offHotspot", false);
                mEditor.putBoolean("callMap", false);
                mEditor.putBoolean("powerOffReady", false);
                mEditor.putBoolean("offOnlyDataApp", false);
                mEditor.putBoolean("onAirplaneMode", false);
                mEditor.putBoolean("offMobileData", false);
                mEditor.putBoolean("stopMusic2", false);
                mEditor.putBoolean("offAutoRotation", false);
                mEditor.putBoolean("runDeviceCare", false);
                mEditor.putBoolean("runSmartThings", false);
                mEditor.putBoolean("onGPS", false);
                mEditor.putBoolean("onSoundMode", false);
                mEditor.putBoolean("offWIFI", false);
                mEditor.putBoolean("startupControlVol", false);
                mEditor.putBoolean("powerMode", false);
                mEditor.putBoolean("onHotspot", false);
                mEditor.putBoolean("onAirButton", false);
                mEditor.putBoolean("stopMusic", false);
                mEditor.putBoolean("onAutoClick", false);
                mEditor.putBoolean("onOnlyDataApp", false);
                mEditor.putBoolean("offAirplaneMode", false);
                mEditor.putBoolean("onMobileData", false);
                mEditor.putBoolean("onSpeakSMS", false);
                mEditor.putBoolean("onSpeakInfo", false);
                mEditor.putBoolean("onSpeakNotification", false);
                mEditor.putBoolean("onAutoRotation", false);
                mEditor.putBoolean("forcePowerMode", false);
                mEditor.putBoolean("waitInternetMode", false);
                mEditor.putBoolean("onVoiceGuidance", true);
                mEditor.putBoolean("startup", true);
                mEditor.putBoolean("fastAirplaneMode", true);
                mEditor.putBoolean("succeededAirplaneModeOff3", false);
                mEditor.putBoolean("succeededAirplaneModeOn3", false);
                mEditor.putBoolean("offGPS", false);

                mEditor.putBoolean("exitLexibyReady", false);
                mEditor.putBoolean("startNFC", false);
                mEditor.putBoolean("onFlashLight", false);
                mEditor.putBoolean("onExitButton", false);
                mEditor.putBoolean("allNFCMode", false);
                mEditor.putBoolean("onResponseClick", false);

                mEditor.putBoolean("onMuteAds", false);
                mEditor.putBoolean("onAlwaysAds", false);

                // Cases 3 to 5 repeat cases 0 to 2 with voice and simple guidance off. Case 1 adds
                // exitLexibyReady to case 0, and case 2 drops the two NFC keys. For example, case
                // 4 ends with offTMap, startNFC, allNFCMode, exitLexibyReady, goHomescreen,
                // onExitButton, bikeModeOn, onAutoRotation, onResponseClick and onAlwaysAds true,
                // and both guidance keys false.
                switch (mSelectedItem) {
                    case 0:
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("startNFC", true);
                        mEditor.putBoolean("allNFCMode", true);

                        mEditor.putBoolean("goHomescreen", true);
                        mEditor.putBoolean("onExitButton", true);
                        mEditor.putBoolean("bikeModeOn", true);
                        mEditor.putBoolean("onAutoRotation", true);
                        mEditor.putBoolean("onResponseClick", true);

                        mEditor.putBoolean("onAlwaysAds", true);
                        break;
                    case 1:
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("startNFC", true);
                        mEditor.putBoolean("allNFCMode", true);
                        mEditor.putBoolean("exitLexibyReady", true);

                        mEditor.putBoolean("goHomescreen", true);
                        mEditor.putBoolean("onExitButton", true);
                        mEditor.putBoolean("bikeModeOn", true);
                        mEditor.putBoolean("onAutoRotation", true);
                        mEditor.putBoolean("onResponseClick", true);

                        mEditor.putBoolean("onAlwaysAds", true);
                        break;
                    case 2:
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("goHomescreen", true);
                        mEditor.putBoolean("onExitButton", true);
                        mEditor.putBoolean("bikeModeOn", true);
                        mEditor.putBoolean("onAutoRotation", true);
                        mEditor.putBoolean("onResponseClick", true);

                        mEditor.putBoolean("onAlwaysAds", true);
                        break;
                    case 3:
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("startNFC", true);
                        mEditor.putBoolean("allNFCMode", true);

                        mEditor.putBoolean("goHomescreen", true);
                        mEditor.putBoolean("onVoiceGuidance", false);
                        mEditor.putBoolean("onSimpleGuidance", false);
                        mEditor.putBoolean("onExitButton", true);
                        mEditor.putBoolean("bikeModeOn", true);
                        mEditor.putBoolean("onAutoRotation", true);
                        mEditor.putBoolean("onResponseClick", true);

                        mEditor.putBoolean("onAlwaysAds", true);
                        break;
                    case 4:
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("startNFC", true);
                        mEditor.putBoolean("allNFCMode", true);
                        mEditor.putBoolean("exitLexibyReady", true);

                        mEditor.putBoolean("goHomescreen", true);
                        mEditor.putBoolean("onVoiceGuidance", false);
                        mEditor.putBoolean("onSimpleGuidance", false);
                        mEditor.putBoolean("onExitButton", true);
                        mEditor.putBoolean("bikeModeOn", true);
                        mEditor.putBoolean("onAutoRotation", true);
                        mEditor.putBoolean("onResponseClick", true);

                        mEditor.putBoolean("onAlwaysAds", true);
                        break;
                    case 5:
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("goHomescreen", true);
                        mEditor.putBoolean("onVoiceGuidance", false);
                        mEditor.putBoolean("onSimpleGuidance", false);
                        mEditor.putBoolean("onExitButton", true);
                        mEditor.putBoolean("bikeModeOn", true);
                        mEditor.putBoolean("onAutoRotation", true);
                        mEditor.putBoolean("onResponseClick", true);

                        mEditor.putBoolean("onAlwaysAds", true);
                        break;
                }
                // Same rule as the other flavors: the startup package is stored only if the
                // checkbox is on, and the single commit follows.
                if (mUseRecommendApp) mEditor.putString("startupPkg", mPkg);
                mEditor.commit();

                // Toon also returns through irun2, after the synchronous commit.
                handler.postDelayed(irun2, 500);
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.

            }
        });

        builder.show();
    }


    /**
     * Bike counterpart of the toon dialog. Its baseline reset stops at the NFC, flashlight and
     * exit-button keys and leaves out the response-click and ad keys. Its six presets match the
     * toon ones without onResponseClick and onAlwaysAds.
     */
    private void _applyBike() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
        builder.setTitle(getString(R.string.guidance_text_100));
        builder.setMessage(getString(R.string.guidance_text_101));
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences.Editor mEditor = mSettings.edit();

                mEditor.putBoolean("onMannerMode", false);
                mEditor.putBoolean("onWIFI", false);
                mEditor.putBoolean("goHomescreen", false);
                mEditor.putBoolean("offTMap", false);
                mEditor.putBoolean("offHotspot", false);
                mEditor.putBoolean("callMap", false);
                mEditor.putBoolean("powerOffReady", false);
                mEditor.putBoolean("offOnlyDataApp", false);
                mEditor.putBoolean("onAirplaneMode", false);
                mEditor.putBoolean("offMobileData", false);
                mEditor.putBoolean("stopMusic2", false);
                mEditor.putBoolean("offAutoRotation", false);
                mEditor.putBoolean("runDeviceCare", false);
                mEditor.putBoolean("runSmartThings", false);
                mEditor.putBoolean("onGPS", false);
                mEditor.putBoolean("onSoundMode", false);
                mEditor.putBoolean("offWIFI", false);
                mEditor.putBoolean("startupControlVol", false);
                mEditor.putBoolean("powerMode", false);
                mEditor.putBoolean("onHotspot", false);
                mEditor.putBoolean("onAirButton", false);
                mEditor.putBoolean("stopMusic", false);
                mEditor.putBoolean("onAutoClick", false);
                mEditor.putBoolean("onOnlyDataApp", false);
                mEditor.putBoolean("offAirplaneMode", false);
                mEditor.putBoolean("onMobileData", false);
                mEditor.putBoolean("onSpeakSMS", false);
                mEditor.putBoolean("onSpeakInfo", false);
                mEditor.putBoolean("onSpeakNotification", false);
                mEditor.putBoolean("onAutoRotation", false);
                mEditor.putBoolean("forcePowerMode", false);
                mEditor.putBoolean("waitInternetMode", false);
                mEditor.putBoolean("onVoiceGuidance", true);
                mEditor.putBoolean("startup", true);
                mEditor.putBoolean("fastAirplaneMode", true);
                mEditor.putBoolean("succeededAirplaneModeOff3", false);
                mEditor.putBoolean("succeededAirplaneModeOn3", false);
                mEditor.putBoolean("offGPS", false);

                mEditor.putBoolean("exitLexibyReady", false);
                mEditor.putBoolean("startNFC", false);
                mEditor.putBoolean("onFlashLight", false);
                mEditor.putBoolean("onExitButton", false);
                mEditor.putBoolean("allNFCMode", false);

                // Cases 3 to 5 mirror 0 to 2 with voice and simple guidance off. Every case turns
                // auto rotation on, and cases 1 and 4 add exitLexibyReady.
                switch (mSelectedItem) {
                    case 0:
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("startNFC", true);
                        mEditor.putBoolean("allNFCMode", true);

                        mEditor.putBoolean("goHomescreen", true);
                        mEditor.putBoolean("onExitButton", true);
                        mEditor.putBoolean("bikeModeOn", true);
                        mEditor.putBoolean("onAutoRotation", true);
                        break;
                    case 1:
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("startNFC", true);
                        mEditor.putBoolean("allNFCMode", true);
                        mEditor.putBoolean("exitLexibyReady", true);

                        mEditor.putBoolean("goHomescreen", true);
                        mEditor.putBoolean("onExitButton", true);
                        mEditor.putBoolean("bikeModeOn", true);
                        mEditor.putBoolean("onAutoRotation", true);
                        break;
                    case 2:
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("goHomescreen", true);
                        mEditor.putBoolean("onExitButton", true);
                        mEditor.putBoolean("bikeModeOn", true);
                        mEditor.putBoolean("onAutoRotation", true);
                        break;
                    case 3:
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("startNFC", true);
                        mEditor.putBoolean("allNFCMode", true);

                        mEditor.putBoolean("goHomescreen", true);
                        mEditor.putBoolean("onVoiceGuidance", false);
                        mEditor.putBoolean("onSimpleGuidance", false);
                        mEditor.putBoolean("onExitButton", true);
                        mEditor.putBoolean("bikeModeOn", true);
                        mEditor.putBoolean("onAutoRotation", true);
                        break;
                    case 4:
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("startNFC", true);
                        mEditor.putBoolean("allNFCMode", true);
                        mEditor.putBoolean("exitLexibyReady", true);

                        mEditor.putBoolean("goHomescreen", true);
                        mEditor.putBoolean("onVoiceGuidance", false);
                        mEditor.putBoolean("onSimpleGuidance", false);
                        mEditor.putBoolean("onExitButton", true);
                        mEditor.putBoolean("bikeModeOn", true);
                        mEditor.putBoolean("onAutoRotation", true);
                        break;
                    case 5:
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("goHomescreen", true);
                        mEditor.putBoolean("onVoiceGuidance", false);
                        mEditor.putBoolean("onSimpleGuidance", false);
                        mEditor.putBoolean("onExitButton", true);
                        mEditor.putBoolean("bikeModeOn", true);
                        mEditor.putBoolean("onAutoRotation", true);
                        break;
                }
                // The package goes in before the commit so that it lands in the same write as the
                // preset.
                if (mUseRecommendApp) mEditor.putString("startupPkg", mPkg);
                mEditor.commit();

                // Bike hands over through irun2, like desk and toon.
                handler.postDelayed(irun2, 500);
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.

            }
        });

        builder.show();
    }


    /**
     * Pro-flavor confirmation. Its baseline covers only the power, airplane, guidance and related
     * keys. Its presets combine power and airplane-mode keys rather than the NFC and exit-button
     * keys of the other flavors. It returns through irun, tagging the launch as "guide".
     */
    private void _apply() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
        builder.setTitle(getString(R.string.guidance_text_100));
        builder.setMessage(getString(R.string.guidance_text_101));
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences.Editor mEditor = mSettings.edit();
                mEditor.putBoolean("onMannerMode", false);
                mEditor.putBoolean("onWIFI", false);
                mEditor.putBoolean("goHomescreen", false);
                mEditor.putBoolean("offTMap", false);
                mEditor.putBoolean("offHotspot", false);
                mEditor.putBoolean("callMap", false);
                mEditor.putBoolean("powerOffReady", false);
                mEditor.putBoolean("offOnlyDataApp", false);
                mEditor.putBoolean("onAirplaneMode", false);

                mEditor.putBoolean("offMobileData", false);
                mEditor.putBoolean("stopMusic2", false);
                mEditor.putBoolean("offAutoRotation", false);
                mEditor.putBoolean("runDeviceCare", false);
                mEditor.putBoolean("runSmartThings", false);
                mEditor.putBoolean("onGPS", false);
                mEditor.putBoolean("onSoundMode", false);
                mEditor.putBoolean("offWIFI", false);
                mEditor.putBoolean("startupControlVol", false);

                mEditor.putBoolean("powerMode", false);
                mEditor.putBoolean("onHotspot", false);

                mEditor.putBoolean("onAirButton", false);
                mEditor.putBoolean("stopMusic", false);
                mEditor.putBoolean("onAutoClick", false);
                mEditor.putBoolean("onOnlyDataApp", false);

                mEditor.putBoolean("offAirplaneMode", false);
                mEditor.putBoolean("onMobileData", false);
                mEditor.putBoolean("onSpeakSMS", false);

                mEditor.putBoolean("onSpeakInfo", false);
                mEditor.putBoolean("onSpeakNotification", false);
                mEditor.putBoolean("onAutoRotation", false);
                mEditor.putBoolean("forcePowerMode", false);
                mEditor.putBoolean("waitInternetMode", false);

                mEditor.putBoolean("onVoiceGuidance", true);
                mEditor.putBoolean("startup", true);
                mEditor.putBoolean("fastAirplaneMode", true);
                mEditor.putBoolean("succeededAirplaneModeOff3", false);
                mEditor.putBoolean("succeededAirplaneModeOn3", false);
                mEditor.putBoolean("offGPS", false);

                // Worked example: case 3 sets powerMode, offTMap, powerOffReady, offAirplaneMode,
                // onAirplaneMode, goHomescreen, forcePowerMode, fastAirplaneMode and both
                // succeededAirplaneMode keys true. Case 4 is case 3 without offTMap and
                // goHomescreen, and with startup false. Cases 5, 6 and 7 are cases 1, 3 and 4 with
                // voice and simple guidance turned off.
                switch (mSelectedItem) {
                    // Case 0 is the only preset here that leaves powerMode false.
                    case 0:
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("powerOffReady", true);
                        break;
                    case 1:
                        mEditor.putBoolean("powerMode", true);
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("powerOffReady", true);
                        break;
                    // Case 2 is case 1 plus goHomescreen and forcePowerMode.
                    case 2:
                        mEditor.putBoolean("powerMode", true);
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("powerOffReady", true);

                        mEditor.putBoolean("goHomescreen", true);
                        mEditor.putBoolean("forcePowerMode", true);
                        break;
                    case 3:
                        mEditor.putBoolean("powerMode", true);
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("powerOffReady", true);

                        mEditor.putBoolean("offAirplaneMode", true);
                        mEditor.putBoolean("onAirplaneMode", true);

                        mEditor.putBoolean("goHomescreen", true);
                        mEditor.putBoolean("forcePowerMode", true);
                        mEditor.putBoolean("fastAirplaneMode", true);
                        mEditor.putBoolean("succeededAirplaneModeOff3", true);
                        mEditor.putBoolean("succeededAirplaneModeOn3", true);
                        break;
                    case 4:
                        mEditor.putBoolean("powerMode", true);
                        mEditor.putBoolean("powerOffReady", true);
                        mEditor.putBoolean("offAirplaneMode", true);
                        mEditor.putBoolean("onAirplaneMode", true);

                        mEditor.putBoolean("forcePowerMode", true);
                        // Only cases 4 and 7 turn startup off, and those two are also the only
                        // cases without offTMap.
                        mEditor.putBoolean("startup", false);
                        mEditor.putBoolean("fastAirplaneMode", true);
                        mEditor.putBoolean("succeededAirplaneModeOff3", true);
                        mEditor.putBoolean("succeededAirplaneModeOn3", true);
                        break;
                    case 5:
                        mEditor.putBoolean("powerMode", true);
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("powerOffReady", true);

                        mEditor.putBoolean("onVoiceGuidance", false);
                        mEditor.putBoolean("onSimpleGuidance", false);
                        break;
                    case 6:
                        mEditor.putBoolean("powerMode", true);
                        mEditor.putBoolean("offTMap", true);
                        mEditor.putBoolean("powerOffReady", true);
                        mEditor.putBoolean("offAirplaneMode", true);
                        mEditor.putBoolean("onAirplaneMode", true);

                        mEditor.putBoolean("goHomescreen", true);
                        mEditor.putBoolean("forcePowerMode", true);
                        mEditor.putBoolean("onVoiceGuidance", false);
                        mEditor.putBoolean("onSimpleGuidance", false);

                        mEditor.putBoolean("fastAirplaneMode", true);
                        mEditor.putBoolean("succeededAirplaneModeOff3", true);
                        mEditor.putBoolean("succeededAirplaneModeOn3", true);
                        break;
                    case 7:
                        mEditor.putBoolean("powerMode", true);
                        mEditor.putBoolean("powerOffReady", true);
                        mEditor.putBoolean("offAirplaneMode", true);
                        mEditor.putBoolean("onAirplaneMode", true);
                        mEditor.putBoolean("forcePowerMode", true);
                        mEditor.putBoolean("onVoiceGuidance", false);
                        mEditor.putBoolean("onSimpleGuidance", false);
                        mEditor.putBoolean("startup", false);
                        mEditor.putBoolean("fastAirplaneMode", true);
                        mEditor.putBoolean("succeededAirplaneModeOff3", true);
                        mEditor.putBoolean("succeededAirplaneModeOn3", true);
                        break;
                }
                // As in the other flavors, startupPkg is written only with the checkbox on, and in
                // the same commit as the preset.
                if (mUseRecommendApp) mEditor.putString("startupPkg", mPkg);
                mEditor.commit();

                // Unlike the other flavors, this posts irun.
                handler.postDelayed(irun, 500);
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.

            }
        });

        builder.show();
    }

    /**
     * Refreshes the checkbox only when no startup package is stored yet and a candidate exists,
     * and retests whether the candidate is installed. This covers a return from the store page.
     * The store dialog set mPkg to the package it opened, so if the user installed it, the box
     * becomes checked and mUseRecommendApp true on resume. Once startupPkg is stored, the box
     * keeps whatever state onCreate or the user gave it.
     */
    @Override
    public void onResume() {
        CheckBox cbox2 = findViewById(R.id.checkBoxApp);
        TextView textView2 = findViewById(R.id.textViewApp);
        String startupPkg = mSettings.getString("startupPkg", "empty");

        if ((startupPkg.equals("empty")) && (!mPkg.equals("empty"))) {
            // A change of checked state here also fires the checkbox listener attached in
            // onCreate. That listener recomputes mPkg and mirrors the new state into
            // mUseRecommendApp for an installed package or an unchecked box.
            if (SUtil.IsInstallApp(mAct, mPkg)) {
                textView2.setText(mPkg);
                cbox2.setChecked(true);
                mUseRecommendApp = true;
            } else {
                // The label shows the candidate in both branches; only the box and the flag depend
                // on installation.
                textView2.setText(mPkg);
                cbox2.setChecked(false);
                mUseRecommendApp = false;
            }
        }

        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Called after super.onCreate and before the flavor helpers call setContentView, because a
        // window feature must be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mAct = this;
        handler = new Handler();
        // Opened before the flavor setup, because the radio listeners and _getRecommendApp read
        // from it.
        mSettings = getSharedPreferences("SLexiPrefsFile", MODE_PRIVATE);
        // Base address for the help pages. A stored serverURL overrides the built-in default, and
        // the value is captured once here for the link button.
        String url = mSettings.getString("serverURL", "http://guide-server.example");

        // The flavor helper sets the layout, so it must run before the findViewById calls below.
        // The views looked up afterwards come from whichever layout it chose.
        if (MainActivity.BUILD_TO.equals("bike")) {
            _onCreateBike();
        } else if (MainActivity.BUILD_TO.equals("desk")) {
            _onCreateDesk();
        } else if (MainActivity.BUILD_TO.equals("toon")) {
            _onCreateToon();
        } else {
            _onCreatePro();
        }

        // Opens a flavor-specific help page under the server base through ACTION_VIEW. url is
        // captured at creation, so a later change to serverURL is not seen until the activity is
        // created again.
        final Button button1 = findViewById(R.id.buttonLink);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (MainActivity.BUILD_TO.equals("bike")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url + "/guide-site.example/bike.html"));
                    startActivity(intent);
                } else if (MainActivity.BUILD_TO.equals("desk")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url + "/guide-site.example/dest.html"));
                    startActivity(intent);
                } else if (MainActivity.BUILD_TO.equals("toon")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url + "/guide-site.example/toon.html"));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url + "/guide-site.example/faq.html"));
                    startActivity(intent);
                }
            }
        });

        // Close drops any selection. With mSelectedItem at -1, irun starts MainActivity without
        // extras after 500 ms, whatever the flavor, and no preferences are written.
        final Button button2 = findViewById(R.id.buttonClose);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mSelectedItem = -1;

                handler.postDelayed(irun, 500);
            }
        });

        final Button button3 = findViewById(R.id.buttonClose3);
        // buttonClose3 is looked up with a null check, so a layout may lack it, and the listener
        // is attached only when it exists.
        if (button3 != null) {
            button3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Moves on to GuidanceActivity2 instead of MainActivity. The selection is
                    // dropped and no preferences are written.
                    Intent i = new Intent(GuidanceActivity.this, GuidanceActivity2.class);
                    startActivity(i);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
        }


        // Apply first requires the accessibility permission. If it is missing,
        // setAccessibilityPermissions is called and the tap is consumed, so the confirmation can
        // only appear on a later tap.
        final Button button9 = findViewById(R.id.buttonApply);
        button9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!SAccessibilityService.checkAccessibilityPermissions(getApplicationContext())) {
                    SAccessibilityService.setAccessibilityPermissions(mAct, getApplicationContext().getString(R.string.guidance_text_100));
                    return;
                }

                // No selection means there is nothing to confirm, so the tap does nothing.
                if (mSelectedItem == -1) return;

                // The dialog chosen here matches the layout chosen in onCreate, because both
                // switch on the same BUILD_TO value. The index meanings therefore line up.
                if (MainActivity.BUILD_TO.equals("bike")) {
                    _applyBike();
                } else if (MainActivity.BUILD_TO.equals("desk")) {
                    _applyDesk();
                } else if (MainActivity.BUILD_TO.equals("toon")) {
                    _applyToon();
                } else {
                    _apply();
                }
            }
        });

        CheckBox cbox2 = findViewById(R.id.checkBoxApp);
        TextView textView2 = findViewById(R.id.textViewApp);
        String startupPkg;

        // First assignment of mPkg; onResume and the YES handlers read it afterwards.
        mPkg = _getRecommendApp();
        startupPkg = mSettings.getString("startupPkg", "empty");

        // Three states. With no candidate, the label is cleared and the box is off. With a
        // candidate and no stored startupPkg, the candidate is offered checked. With a candidate
        // while a startupPkg is already stored, it is shown unchecked, so applying a preset keeps
        // the stored package unless the user opts in.
        if (mPkg.equals("empty")) {
            textView2.setText("");
            cbox2.setChecked(false);
            mUseRecommendApp = false;
        } else {
            if (startupPkg.equals("empty")) {
                textView2.setText(mPkg);
                cbox2.setChecked(true);
                mUseRecommendApp = true;
            } else {
                textView2.setText(mPkg);
                cbox2.setChecked(false);
                mUseRecommendApp = false;
            }
        }

        // Attached after the initial state is set, so the setChecked calls above fire no callback.
        cbox2.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Recomputed on every toggle, so a package installed since onCreate is picked up,
                // with the same possible includeSystemApp write.
                mPkg = _getRecommendApp();

                // Unchecking is always accepted, and checking is accepted when the candidate is
                // installed. In both cases the flag simply mirrors the box.
                if (    ((!mPkg.equals("empty")) && (SUtil.IsInstallApp(mAct, mPkg))) || (isChecked == false)) {
                    mUseRecommendApp = isChecked;
                    return;
                }

                // Recommended app is not installed: offer to open its store page
                AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
                builder.setMessage(getString(R.string.guidance_text_103));
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String app_pkg;
                        Locale locale = Resources.getSystem().getConfiguration().locale;
                        // Store link prefix from preferences, with a built-in default; the package
                        // name is appended to it.
                        String storeURL = mSettings.getString("storeURL", "https://play.google.com/store/apps/details?id=");

                        // Without a candidate, the link falls back to the first package of the
                        // matching flavor and language list in _getRecommendApp.
                        if (!mPkg.equals("empty")) {
                            app_pkg = mPkg;
                        } else {
                            if (MainActivity.BUILD_TO.equals("desk")) {
                                app_pkg = "com.google.android.youtube";
                            } else if (MainActivity.BUILD_TO.equals("toon")) {
                                app_pkg = "com.nhn.android.webtoon";
                            } else if (MainActivity.BUILD_TO.equals("bike")) {
                                if (locale.getLanguage().equals("ko")) {
                                    app_pkg = "com.locnall.KimGiSa";
                                } else {
                                    app_pkg = "com.waze";
                                }
                            } else {
                                if (locale.getLanguage().equals("ja")) {
                                    app_pkg = "jp.co.yahoo.android.apps.navi";
                                } else if (locale.getLanguage().equals("ko")) {
                                    app_pkg = "com.skt.tmap.ku";
                                } else {
                                    app_pkg = "com.waze";
                                }
                            }
                        }

                        // Leaves this activity in the back stack, so returning from the store runs
                        // onResume.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeURL + app_pkg));
                        startActivity(intent);

                        // Remembered so that onResume can check the box if the user installs this
                        // package and comes back.
                        mPkg = app_pkg;
                    }
                });

                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.

                    }
                });

                // The dialog is created explicitly instead of through builder.show so that the
                // window type can be set to TYPE_APPLICATION before it is shown.
                AlertDialog alertDialog = builder.create();
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
                alertDialog.show();
                // Unchecking re-enters this listener with isChecked false, which takes the
                // early-return path and sets mUseRecommendApp false. For example, checking the box
                // with no installed candidate shows this dialog and leaves the box off and the
                // flag false, whichever button the user picks.
                buttonView.setChecked(false);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    /**
     * Loads the pro layout and maps its eight radio buttons to indexes 0 to 7. The last three are
     * gated on premiumUpgrade. Without the upgrade, the selection becomes 101 and irun is posted,
     * which hands over to MainActivity with key 101 and skips the permission check below. Four of
     * the choices also show a help toast.
     */
    private void _onCreatePro() {
        setContentView(R.layout.activity_guidance);
        RadioGroup rg = findViewById(R.id.radioGroup);

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Read on every change, so an upgrade recorded while this screen is open counts at
                // the next tap.
                boolean upgrade = mSettings.getBoolean("premiumUpgrade", false);

                switch (checkedId) {
                    case R.id.radioButton1:
                        mSelectedItem = 0;
                        break;
                    case R.id.radioButton2:
                        mSelectedItem = 1;
                        break;
                    case R.id.radioButton3:
                        mSelectedItem = 2;
                        break;
                    case R.id.radioButton4:
                        mSelectedItem = 3;
                        Toast.makeText(mAct, getString(R.string.help_text_21), Toast.LENGTH_LONG).show();
                        break;
                    case R.id.radioButton5:
                        mSelectedItem = 4;
                        Toast.makeText(mAct, getString(R.string.help_text_21), Toast.LENGTH_LONG).show();
                        break;
                    case R.id.radioButton6:
                        // The early return skips the permission check; the activity is about to
                        // finish when irun runs.
                        if (!upgrade) {
                            mSelectedItem = 101;
                            handler.postDelayed(irun, 500);
                            return;
                        }
                        mSelectedItem = 5;
                        break;
                    case R.id.radioButton7:
                        if (!upgrade) {
                            mSelectedItem = 101;
                            handler.postDelayed(irun, 500);
                            return;
                        }
                        mSelectedItem = 6;
                        Toast.makeText(mAct, getString(R.string.help_text_21), Toast.LENGTH_LONG).show();
                        break;
                    case R.id.radioButton8:
                        if (!upgrade) {
                            mSelectedItem = 101;
                            handler.postDelayed(irun, 500);
                            return;
                        }
                        mSelectedItem = 7;
                        Toast.makeText(mAct, getString(R.string.help_text_21), Toast.LENGTH_LONG).show();
                        break;
                    // Any id not listed, including the -1 that RadioGroup reports when its check
                    // is cleared, resets the selection, so apply and back do nothing.
                    default:
                        mSelectedItem = -1;
                        break;
                }

                // The permission is requested as soon as a non-gated choice is made, and again on
                // apply if it is still missing.
                if (!SAccessibilityService.checkAccessibilityPermissions(getApplicationContext())) {
                    SAccessibilityService.setAccessibilityPermissions(mAct, getApplicationContext().getString(R.string.guidance_text_100));
                    return;
                }
            }
        });
    }

    /**
     * Toon layout with three free options, 0 to 2, and three upgrade-gated options, 3 to 5. A
     * gated choice without the upgrade posts irun2 with key 101. After each other change, the
     * listener checks the accessibility permission and then calls
     * MainActivity.CheckPermissionOverlay, which the pro listener does not do.
     */
    private void _onCreateToon() {
        setContentView(R.layout.activity_guidance_toon);
        RadioGroup rg = findViewById(R.id.radioGroupToon);

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Read on each change, like the pro listener, so the gate reflects the current
                // stored value.
                boolean upgrade = mSettings.getBoolean("premiumUpgrade", false);

                switch (checkedId) {
                    case R.id.radioButton11:
                        mSelectedItem = 0;
                        break;
                    case R.id.radioButton12:
                        mSelectedItem = 1;
                        break;
                    case R.id.radioButton13:
                        mSelectedItem = 2;
                        break;
                    case R.id.radioButton21:
                        // The gate returns before the permission and overlay checks, since the
                        // activity will finish when irun2 runs.
                        if (!upgrade) {
                            mSelectedItem = 101;
                            handler.postDelayed(irun2, 500);
                            return;
                        }
                        mSelectedItem = 3;
                        break;
                    case R.id.radioButton22:
                        if (!upgrade) {
                            mSelectedItem = 101;
                            handler.postDelayed(irun2, 500);
                            return;
                        }
                        mSelectedItem = 4;
                        break;
                    case R.id.radioButton23:
                        if (!upgrade) {
                            mSelectedItem = 101;
                            handler.postDelayed(irun2, 500);
                            return;
                        }
                        mSelectedItem = 5;
                        break;
                    default:
                        mSelectedItem = -1;
                        break;
                }

                if (!SAccessibilityService.checkAccessibilityPermissions(getApplicationContext())) {
                    SAccessibilityService.setAccessibilityPermissions(mAct, getApplicationContext().getString(R.string.guidance_text_100));
                }

                // Runs whether or not the accessibility permission was missing, because unlike the
                // pro listener this one does not return after requesting it.
                MainActivity.CheckPermissionOverlay(mAct);
            }
        });
    }

    /**
     * Desk layout. Buttons 11-15 give 0-4, and 21-23 are upgrade-gated and give 5-7.
     */
    private void _onCreateDesk() {
        // The gate here posts irun2, which matches the desk apply handler. The permission and
        // overlay checks run after every non-gated choice.
        setContentView(R.layout.activity_guidance_desk);
        RadioGroup rg = findViewById(R.id.radioGroupDesk);

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                boolean upgrade = mSettings.getBoolean("premiumUpgrade", false);

                switch (checkedId) {
                    case R.id.radioButton11:
                        mSelectedItem = 0;
                        break;
                    case R.id.radioButton12:
                        mSelectedItem = 1;
                        break;
                    case R.id.radioButton13:
                        mSelectedItem = 2;
                        break;
                    case R.id.radioButton14:
                        mSelectedItem = 3;
                        break;
                    case R.id.radioButton15:
                        mSelectedItem = 4;
                        break;
                    case R.id.radioButton21:
                        if (!upgrade) {
                            mSelectedItem = 101;
                            handler.postDelayed(irun2, 500);
                            return;
                        }
                        mSelectedItem = 5;
                        break;
                    case R.id.radioButton22:
                        if (!upgrade) {
                            mSelectedItem = 101;
                            handler.postDelayed(irun2, 500);
                            return;
                        }
                        mSelectedItem = 6;
                        break;
                    case R.id.radioButton23:
                        if (!upgrade) {
                            mSelectedItem = 101;
                            handler.postDelayed(irun2, 500);
                            return;
                        }
                        mSelectedItem = 7;
                        break;
                    default:
                        mSelectedItem = -1;
                        break;
                }

                // No early return after the request, so the overlay check below still runs on the
                // same change.
                if (!SAccessibilityService.checkAccessibilityPermissions(getApplicationContext())) {
                    SAccessibilityService.setAccessibilityPermissions(mAct, getApplicationContext().getString(R.string.guidance_text_100));
                }

                MainActivity.CheckPermissionOverlay(mAct);
            }
        });
    }

    /**
     * Bike layout, arranged like the toon one: options 0 to 2 are free, and 3 to 5 are
     * upgrade-gated and hand over through irun2 with key 101. The accessibility and overlay checks
     * follow each non-gated change.
     */
    private void _onCreateBike() {
        setContentView(R.layout.activity_guidance_bike);
        RadioGroup rg = findViewById(R.id.radioGroupBike);

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reread on every change, so the gate uses the current stored value.
                boolean upgrade = mSettings.getBoolean("premiumUpgrade", false);

                switch (checkedId) {
                    case R.id.radioButton11:
                        mSelectedItem = 0;
                        break;
                    case R.id.radioButton12:
                        mSelectedItem = 1;
                        break;
                    case R.id.radioButton13:
                        mSelectedItem = 2;
                        break;
                    case R.id.radioButton21:
                        if (!upgrade) {
                            mSelectedItem = 101;
                            handler.postDelayed(irun2, 500);
                            return;
                        }
                        mSelectedItem = 3;
                        break;
                    case R.id.radioButton22:
                        if (!upgrade) {
                            mSelectedItem = 101;
                            handler.postDelayed(irun2, 500);
                            return;
                        }
                        mSelectedItem = 4;
                        break;
                    case R.id.radioButton23:
                        if (!upgrade) {
                            mSelectedItem = 101;
                            handler.postDelayed(irun2, 500);
                            return;
                        }
                        mSelectedItem = 5;
                        break;
                    default:
                        mSelectedItem = -1;
                        break;
                }

                // The request is made without returning, so the overlay check still runs.
                if (!SAccessibilityService.checkAccessibilityPermissions(getApplicationContext())) {
                    SAccessibilityService.setAccessibilityPermissions(mAct, getApplicationContext().getString(R.string.guidance_text_100));
                }

                MainActivity.CheckPermissionOverlay(mAct);
            }
        });
    }


    /**
     * Overrides back without calling super, so the back key never closes this screen directly.
     * With no selection it does nothing. With a selection, it opens the same flavor confirmation
     * as the apply button, but skips the accessibility check that apply performs first.
     */
    @Override
    public void onBackPressed() {
        if (mSelectedItem == -1) return;

        if (MainActivity.BUILD_TO.equals("bike")) {
            _applyBike();
        } else if (MainActivity.BUILD_TO.equals("desk")) {
            _applyDesk();
        } else if (MainActivity.BUILD_TO.equals("toon")) {
            _applyToon();
        } else {
            _apply();
        }
    }

}
