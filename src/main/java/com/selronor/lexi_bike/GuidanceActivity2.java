/*
 * Runs a setup wizard that asks how the app should start, which navigation app and which media app
 * to launch, and then writes a matching profile of flags into the SLexiPrefsFile preferences.
 * _makeCurrentStep redraws one shared layout for pages 0 to 4, reusing the same radio buttons,
 * spinner and check boxes with different texts and icons. The listeners registered in onCreate
 * record each choice in the m-prefixed fields. The Edit button moves forward after checking NFC,
 * notification-listener or accessibility access where a page needs it, and the Ok button moves
 * back. Page 5 picks _applyBike, _applyDesk or _apply by MainActivity.BUILD_TO, commits the
 * profile, then opens FinishActivity after 1.5 seconds and closes; a broadcast with the forceExit
 * action closes the wizard at any point.
 */
package com.selronor.lexi_bike;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class GuidanceActivity2 extends Activity {
    /**
     * Action of the broadcast that closes this wizard. onCreate registers receiver for this action
     * alone, so any component that sends it ends the activity, whatever page it is on.
     */
    private static final String ACTION_CLEANUP = "com.selronor.lexi_bike.action.forceExit";
    /**
     * Posts irun with a delay once page 5 has stored the profile. It is created in onCreate, so no
     * page that needs it can run before then.
     */
    private Handler handler;
    /**
     * The SLexiPrefsFile preferences, assigned in onCreate before the first page is drawn.
     * _getRecommendApp and the three apply methods read and write through it.
     */
    SharedPreferences mSettings;
    Runnable mTask;

    /**
     * Closes the activity when the forceExit broadcast arrives. onDestroy unregisters it and then
     * clears the field, so the unregister call runs at most once.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            GuidanceActivity2.this.finish();
        }
    };

    /**
     * The same object as this, set in onCreate. The anonymous listeners use it wherever they need
     * the activity as a Context.
     */
    Activity mAct = null;
    /**
     * Current wizard page, 0 to 5. The Ok and Edit buttons move it by one through
     * _makeCurrentStep, and every radio and click listener branches on it, so the same widgets
     * mean different things on each page.
     */
    int mStep = 0;
    /**
     * Out-parameters that _makeAppList fills with the row to preselect in the navigation spinner
     * (page 2) and the media spinner (page 3). They hold -1 only until the first list is built.
     */
    SUtil.RefInt mNaviPos = new SUtil.RefInt(-1);
    SUtil.RefInt mMediaPos = new SUtil.RefInt(-1);
    /**
     * Names of bonded Bluetooth devices shown in the car dialog. It is kept as a field so the
     * dialog's click listener can map a row index back to a name.
     */
    CharSequence[] mSubList = null;

    /**
     * Package picked in the page 2 spinner, with the word empty meaning none. While it is empty,
     * page 2 preselects the recommended app instead.
     */
    String mStartPkg = "empty";
    /**
     * Package picked in the page 3 spinner, with empty meaning none. It is stored as mediaPkg only
     * when mMusic is true.
     */
    String mMediaPkg = "empty";
    /**
     * Start trigger chosen on page 1. In the desk build the radio listener sets exactly one of
     * mNFC, mManual, mHeadset, mUsb and mAutoScroll for each choice, while the bike build uses
     * mNFC alone.
     */
    boolean mNFC = false;

    boolean mUsb = false;
    boolean mHeadset = false;
    boolean mAutoScroll = false;
    boolean mManual = false;

    /**
     * Page 1 choice for builds other than bike and desk: true for the power option, false for the
     * Bluetooth option, which also opens the car dialog.
     */
    boolean mPower = true;

    /**
     * Whether a startup navigation app (page 2) and a media app (page 3) are wanted. Each apply
     * method writes the chosen package only when its flag is true.
     */
    boolean mNavi = true;
    boolean mMusic = false;

    /**
     * Reads an array stored by _saveArray as a key_size count plus one key_i string per element.
     * It returns null when the count is missing or zero, so callers must handle null, and a
     * missing element comes back as null. Example: carList_size 2 with carList_0 and carList_1
     * gives a two-entry array.
     */
    public String[] _loadArray(String key) {
        SharedPreferences prefs = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
        int size = prefs.getInt(key + "_size", 0);
        if (size <= 0) return null;

        String array[] = new String[size];
        for (int i = 0; i < size; i++)
            array[i] = prefs.getString(key + "_" + i, null);

        return array;
    }

    /**
     * Writes the count first and then each element under key_i, committing synchronously so the
     * return value tells whether the write reached storage. A shorter array leaves older key_i
     * entries behind, but _loadArray reads only up to the new count, so it never returns them.
     */
    public boolean _saveArray(String array[], String key, Context ctx) {
        SharedPreferences prefs = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key + "_size", array.length);
        for (int i = 0; i < array.length; i++)
            editor.putString(key + "_" + i, array[i]);

        return editor.commit();
    }

    /**
     * Shows a multi-choice dialog of bonded Bluetooth devices and pre-ticks those whose names
     * appear in the stored carList. Each toggle rewrites carList from the current ticks, and
     * ticking a row copies its name into editTextCarName when that view exists in the layout. With
     * no adapter, no bonded devices or no named device, the dialog shows only its title and OK
     * button.
     */
    public void _getBluetoothList() {
        String[] list = null;

        // A null adapter means the device has no Bluetooth, and the whole device block is skipped.
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
        builder.setTitle(getString(R.string.dialog_text29));

        try {
            if (mAdapter != null) {
                // The Set's iteration order fixes the row order. mCheckedList and mSubList are
                // both indexed by idx, so a row's tick and its name stay paired.
                Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
                if (pairedDevices.size() > 0) {
                    mSubList = new CharSequence[pairedDevices.size()];
                    final boolean[] mCheckedList = new boolean[mSubList.length];
                    // Names saved earlier as car devices. This is null when nothing has been
                    // saved, and then no row starts ticked.
                    list = _loadArray("carList");

                    int idx = 0;
                    for (BluetoothDevice device : pairedDevices) {
                        if (list != null) {
                            // Matching is by exact device name, so two devices that share a name
                            // are ticked together.
                            for (String i : list) {
                                if (i.equals(device.getName())) {
                                    mCheckedList[idx] = true;
                                    break;
                                }
                            }
                        }

                        if (device.getName() != null) {
                            mSubList[idx++] = device.getName();
                        } else {
                            continue;
                        }
                    }

                    // Items are attached only when at least one device had a name.
                    if (idx > 0) {
                        builder.setMultiChoiceItems(mSubList, mCheckedList, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Only a tick copies the name into the car name field. Unticking
                                // leaves the field as it was.
                                if (isChecked) {
                                    String data = mSubList[which].toString();
                                    EditText txtCarName = findViewById(R.id.editTextCarName);

                                    if (txtCarName != null)
                                        txtCarName.setText(data);
                                }

                                // The dialog writes each toggle into mCheckedList before this
                                // callback runs, so rebuilding from that array gives the full
                                // current selection, not just the clicked row. Example: rows A, B
                                // and C with A and C ticked save carList as A, C.
                                ArrayList<String> mSelectedItems = new ArrayList<>();

                                for (int i = 0; i < mCheckedList.length; i++) {
                                    if (mCheckedList[i])
                                        mSelectedItems.add(mSubList[i].toString());
                                }

                                String[] checkedData = mSelectedItems.toArray(new String[mSelectedItems.size()]);
                                _saveArray(checkedData, "carList", mAct);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while reading bonded devices, such as a refused Bluetooth permission,
            // ends in a toast. The dialog is still built and shown below with whatever was added
            // before the failure.
            Toast.makeText(mAct, getString(R.string.help_text_20), Toast.LENGTH_LONG).show();
        }

        // OK only closes the dialog, because selections are already saved on each toggle.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });

        AlertDialog dialog = builder.create();
        // Marks the dialog as an ordinary application window before it is shown.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);

        // A failure to show the dialog is ignored, and the wizard carries on without it.
        try { dialog.show(); } catch (Exception e) {}
    }

    /**
     * Builds the spinner rows for installed apps and returns, through pos, the row that should
     * start selected for the package cur. Fixed rows come first: empty at 0, then multiple when
     * isIncludeMultiple, then User App when a userAppPkg is stored; installed apps follow in the
     * order the package manager returns them. The adapter receives package names and display names
     * as two parallel arrays.
     */
    private ImageAndTextAdapter _makeAppList(String cur, boolean isIncludeSystemApp, boolean isIncludeMultiple, SUtil.RefInt pos) {
        // indexNum is the list index the next added row will take. matched records the index of
        // the row whose package equals cur, and it stays 0, the empty row, when no row matches.
        int position = 2, indexNum = 1, matched = 0;
        List<String> itemName = new ArrayList<>(), packageName = new ArrayList<>();
        itemName.add("empty");
        packageName.add("empty");

        // The multiple row takes index 1, which pushes User App and every installed app down by
        // one.
        if (isIncludeMultiple) {
            indexNum++;
            itemName.add("multiple");
            packageName.add("multiple");
        }

        SharedPreferences prefs = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
        String userAppPkg = prefs.getString("userAppPkg", "undefined");
        // The undefined default means no user app has been stored, so no User App row is added.
        if (!userAppPkg.equals("undefined")) {
            indexNum++;
            itemName.add("User App");
            packageName.add(userAppPkg);
        }

        PackageManager pm = getPackageManager();
        // Lists every installed application. The branch below decides which ones become rows.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            // FLAG_SYSTEM has bit value 1, so this test is true exactly for system apps. A skipped
            // system app reaches continue before indexNum++, so indexNum still equals the position
            // the next added row gets.
            if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                if (!isIncludeSystemApp)
                    continue;

                packageName.add(packageInfo.packageName);
                // The package name becomes the label when SUtil returns no app name.
                String name = SUtil.GetAppNameFromPkgName(this, packageInfo.packageName);
                if (name != null)
                    itemName.add(name);
                else
                    itemName.add(packageInfo.packageName);

                if (packageInfo.packageName.equals(cur)) matched = indexNum;
            } else {
                packageName.add(packageInfo.packageName);
                String name = SUtil.GetAppNameFromPkgName(this, packageInfo.packageName);
                if (name != null)
                    itemName.add(name);
                else
                    itemName.add(packageInfo.packageName);

                if (packageInfo.packageName.equals(cur)) matched = indexNum;
            }

            // Example: with neither extra fixed row, indexNum starts at 1. Three user apps take
            // rows 1, 2 and 3, and if cur is the second of them, matched ends at 2.
            indexNum++;
        }

        boolean isMultipleStartup = prefs.getBoolean("startupPkgMultiple", false);
        // A cur of empty always selects row 0, even if some app happened to match.
        if (cur.equals("empty")) matched = 0;

        // Priority for the preselected row: first the multiple row, when it is offered and
        // startupPkgMultiple is stored true. Next comes the User App row when cur is the stored
        // user app, which is row 2 after multiple and row 1 otherwise. Last comes the matched
        // installed app.
        if (isIncludeMultiple && isMultipleStartup)
            position = 1;
        else {
            if (userAppPkg.equals(cur))
                position = isIncludeMultiple ? 2 : 1;
            else
                position = matched;
        }

        // Both lists gain one entry per row in the same order, so index i of the package array and
        // index i of the name array describe the same row.
        final ImageAndTextAdapter adapter = new ImageAndTextAdapter(
                getApplicationContext(), R.layout.spinner_row, packageName.toArray(new String[itemName.size()]), itemName.toArray(new String[packageName.size()]));

        // The caller reads this position back with Get and passes it to setSelection.
        pos.Set(position);
        return adapter;
    }

    /**
     * Picks the default navigation app for page 2. A recommendApp preference other than empty wins
     * outright. Otherwise candidates are tried in a fixed order chosen by MainActivity.BUILD_TO
     * and the device language, and the first one SUtil.IsInstallApp reports as installed is
     * returned. The result is empty when none is installed.
     */
    private String _getRecommendApp() {
        String ret = "empty";
        ret = mSettings.getString("recommendApp", "empty");
        if (!ret.equals("empty")) return ret;

        // The language comes from the system resources, so it follows the device setting rather
        // than any locale the app applies to its own resources.
        Resources sysRes = Resources.getSystem();
        Configuration config = sysRes.getConfiguration();
        Locale curLocale = config.locale;

        // Desk build: the webtoon reader is chosen only when auto scroll was picked on page 1;
        // otherwise the video app is tried.
        if (MainActivity.BUILD_TO.equals("desk")) {
            if (mAutoScroll && SUtil.IsInstallApp(this, "com.nhn.android.webtoon")) {
                ret = "com.nhn.android.webtoon";
                return ret;
            }
            else if (SUtil.IsInstallApp(this, "com.google.android.youtube")) {
                ret = "com.google.android.youtube";
                // Some picks are system apps, which _makeAppList lists only when includeSystemApp
                // is true. This commit turns that on, so the recommended app appears in the
                // spinner and can be matched and preselected.
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putBoolean("includeSystemApp", true);
                editor.commit();
                return ret;
            }
        }
        else if (MainActivity.BUILD_TO.equals("bike")) {
            if (!curLocale.getLanguage().equals("ko")) {
                if (SUtil.IsInstallApp(this, "com.waze")) {
                    ret = "com.waze";
                    return ret;
                }
                else if (SUtil.IsInstallApp(this, "com.google.android.apps.maps")) {
                    ret = "com.google.android.apps.maps";
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putBoolean("includeSystemApp", true);
                    editor.commit();
                    return ret;
                }
                else if (SUtil.IsInstallApp(this, "com.google.android.apps.mapslite")) {
                    ret = "com.google.android.apps.mapslite";
                    return ret;
                }
            }
            else {
                if (SUtil.IsInstallApp(this, "com.locnall.KimGiSa")) {
                    ret = "com.locnall.KimGiSa";
                    return ret;
                }
                else if (SUtil.IsInstallApp(this, "com.skt.tmap.ku")) {
                    ret = "com.skt.tmap.ku";
                    return ret;
                }
                else if (SUtil.IsInstallApp(this, "com.nhn.android.nmap")) {
                    ret = "com.nhn.android.nmap";
                    return ret;
                }
            }
        }
        else {
            if (curLocale.getLanguage().equals("ja")) {
                if (SUtil.IsInstallApp(this, "jp.co.yahoo.android.apps.navi")) {
                    ret = "jp.co.yahoo.android.apps.navi";
                    return ret;
                }
                else if (SUtil.IsInstallApp(this, "com.google.android.apps.maps")) {
                    ret = "com.google.android.apps.maps";
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putBoolean("includeSystemApp", true);
                    editor.commit();
                    return ret;
                }
                else if (SUtil.IsInstallApp(this, "com.google.android.apps.mapslite")) {
                    ret = "com.google.android.apps.mapslite";
                    return ret;
                }
            }
            else if (!curLocale.getLanguage().equals("ko")) {
                if (SUtil.IsInstallApp(this, "com.waze")) {
                    ret = "com.waze";
                    return ret;
                }
                else if (SUtil.IsInstallApp(this, "com.google.android.apps.maps")) {
                    ret = "com.google.android.apps.maps";
                    SharedPreferences.Editor editor = mSettings.edit();
                    editor.putBoolean("includeSystemApp", true);
                    editor.commit();
                    return ret;
                }
                else if (SUtil.IsInstallApp(this, "com.google.android.apps.mapslite")) {
                    ret = "com.google.android.apps.mapslite";
                    return ret;
                }
            }
            else {
                if (SUtil.IsInstallApp(this, "com.skt.tmap.ku")) {
                    ret = "com.skt.tmap.ku";
                    return ret;
                }
                else if (SUtil.IsInstallApp(this, "com.nhn.android.nmap")) {
                    ret = "com.nhn.android.nmap";
                    return ret;
                }
                else if (SUtil.IsInstallApp(this, "com.locnall.KimGiSa")) {
                    ret = "com.locnall.KimGiSa";
                    return ret;
                }
            }
        }

        // Reached only when no candidate is installed, so the caller gets empty and page 2 falls
        // back to row 0.
        return ret;
    }

    /**
     * Stores the desk profile. Every listed flag is first reset to a baseline; then the flags of
     * one start mode are turned on, with precedence NFC, headset, USB, auto scroll, and otherwise
     * the manual mode. Keys such as bikeModeOn, startupBefore, startupPkg and mediaPkg are only
     * ever written here, never reset, so when their condition is false the earlier stored value
     * stays.
     */
    void _applyDesk() {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean("onMannerMode", false);
        editor.putBoolean("onWIFI", false);
        editor.putBoolean("goHomescreen", false);
        editor.putBoolean("offTMap", false);
        editor.putBoolean("offHotspot", false);
        editor.putBoolean("callMap", false);
        editor.putBoolean("powerOffReady", false);
        editor.putBoolean("offOnlyDataApp", false);
        editor.putBoolean("onAirplaneMode", false);
        editor.putBoolean("offMobileData", false);
        editor.putBoolean("stopMusic2", false);
        editor.putBoolean("offAutoRotation", false);
        editor.putBoolean("runDeviceCare", false);
        editor.putBoolean("runSmartThings", false);
        editor.putBoolean("onGPS", false);
        editor.putBoolean("onSoundMode", false);
        editor.putBoolean("offWIFI", false);
        editor.putBoolean("startupControlVol", false);
        editor.putBoolean("powerMode", false);
        editor.putBoolean("onHotspot", false);
        editor.putBoolean("onAirButton", false);
        editor.putBoolean("stopMusic", false);
        editor.putBoolean("onAutoClick", false);
        editor.putBoolean("onOnlyDataApp", false);
        editor.putBoolean("offAirplaneMode", false);
        editor.putBoolean("onMobileData", false);
        editor.putBoolean("onSpeakSMS", false);
        editor.putBoolean("onSpeakInfo", false);
        editor.putBoolean("onSpeakNotification", false);
        editor.putBoolean("onAutoRotation", false);
        editor.putBoolean("forcePowerMode", false);
        editor.putBoolean("waitInternetMode", false);
        // These three are the only baseline entries set to true.
        editor.putBoolean("onVoiceGuidance", true);
        editor.putBoolean("startup", true);
        editor.putBoolean("fastAirplaneMode", true);
        editor.putBoolean("succeededAirplaneModeOff3", false);
        editor.putBoolean("succeededAirplaneModeOn3", false);
        editor.putBoolean("offGPS", false);
        editor.putBoolean("exitLexibyReady", false);
        editor.putBoolean("startNFC", false);
        editor.putBoolean("onFlashLight", false);
        editor.putBoolean("onExitButton", false);
        editor.putBoolean("allNFCMode", false);
        editor.putBoolean("rocketOn", false);
        editor.putBoolean("onResponseClick", false);
        editor.putBoolean("onMuteAds", false);
        editor.putBoolean("onAlwaysAds", false);
        editor.putBoolean("usbOn", false);
        editor.putBoolean("usbOff", false);
        editor.putBoolean("bluetoothOnMode", false);
        editor.putBoolean("bluetoothOffMode", false);
        editor.putBoolean("headsetOnMode", false);
        editor.putBoolean("headsetOffMode", false);
        editor.putBoolean("onAlwaysAirbutton", false);
        editor.putBoolean("onAirMenu", false);
        editor.putInt("onAirMenuType", 0);

        // Only one branch runs, so if more than one mode flag were true, this order decides. The
        // page 1 listener keeps just one of them set.
        if (mNFC) {
            editor.putBoolean("offTMap", true);
            editor.putBoolean("startNFC", true);
            editor.putBoolean("allNFCMode", true);
            editor.putBoolean("goHomescreen", true);
            editor.putBoolean("onExitButton", true);
            editor.putBoolean("bikeModeOn", true);
            editor.putBoolean("onResponseClick", true);
            editor.putBoolean("onAlwaysAds", true);
        }
        else if (mHeadset) {
            editor.putBoolean("offTMap", true);
            editor.putBoolean("goHomescreen", true);
            editor.putBoolean("bikeModeOn", true);
            editor.putBoolean("onResponseClick", true);
            editor.putBoolean("onAlwaysAds", true);
            editor.putBoolean("bluetoothOnMode", true);
            editor.putBoolean("bluetoothOffMode", true);
            editor.putBoolean("headsetOnMode", true);
            editor.putBoolean("headsetOffMode", true);
        }
        else if (mUsb) {
            editor.putBoolean("offTMap", true);
            editor.putBoolean("goHomescreen", true);
            editor.putBoolean("bikeModeOn", true);
            editor.putBoolean("onResponseClick", true);
            editor.putBoolean("onAlwaysAds", true);
            editor.putBoolean("usbOn", true);
            editor.putBoolean("usbOff", true);
        }
        else if (mAutoScroll) {
            editor.putBoolean("offTMap", true);
            editor.putBoolean("goHomescreen", true);
            editor.putBoolean("onExitButton", true);
            editor.putBoolean("bikeModeOn", true);
            editor.putBoolean("onResponseClick", true);
            editor.putBoolean("onAlwaysAds", true);
            editor.putBoolean("onAirButton", true);
            editor.putBoolean("onAlwaysAirbutton", true);
        }
        else {
            editor.putBoolean("offTMap", true);
            editor.putBoolean("goHomescreen", true);
            editor.putBoolean("onExitButton", true);
            editor.putBoolean("bikeModeOn", true);
            editor.putBoolean("onResponseClick", true);
            editor.putBoolean("onAlwaysAds", true);

            // checkBox1 keeps whatever tick it had on page 1, where an option 2 tap showed it.
            // Only this manual branch reads it.
            CheckBox chkUseRocket = findViewById(R.id.checkBox1);
            if (chkUseRocket.isChecked())
                editor.putBoolean("rocketOn", true);
        }

        // startupPkg is written only when a navigation app is wanted; otherwise the earlier stored
        // value is left untouched. mStartPkg holds whatever the spinner last reported, which can
        // still be empty.
        if (mNavi)
            editor.putString("startupPkg", mStartPkg);

        if (mMusic) {
            editor.putString("mediaPkg", mMediaPkg);
            // useNormalPreviousApp is set true here, but it is set back to false below when the
            // air menu box is ticked, so the air menu setting wins.
            editor.putBoolean("useNormalPreviousApp", true);
            editor.putBoolean("startupBefore", true);
        }

        // checkBox2 becomes visible only through an option 1 tap on page 3 in builds other than
        // bike and desk. Its tick is read here whether or not it was ever shown.
        CheckBox chkUseAirMenu = findViewById(R.id.checkBox2);
        if (chkUseAirMenu.isChecked()) {
            editor.putBoolean("onAirMenu", true);
            editor.putInt("onAirMenuType", 3);
            editor.putBoolean("airMenuInfoBatteryTemperature", true);
            editor.putBoolean("airMenuInfoCurrentTime", true);
            editor.putBoolean("airMenuInfoCurrentWeather", true);
            editor.putBoolean("airMenuInfoChargeSpeed", true);
            editor.putBoolean("airMenuInfoMediaTitle", true);
            editor.putBoolean("airMenuInfoMediaArtist", true);
            editor.putBoolean("airMenuInfoMediaAlbum", true);
            editor.putBoolean("airMenuWakeup", true);
            editor.putBoolean("airMenuInfoAutohide", true);
            editor.putBoolean("useNormalPreviousApp", false);
        }

        // The finish time is stored in milliseconds since the epoch. commit writes synchronously,
        // so the profile is in storage before irun opens FinishActivity.
        editor.putLong("finishedGuidance", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Stores the bike profile with the same style of reset, then either the NFC mode or the manual
     * mode. Unlike the desk profile it also turns on auto rotation. It does not reset the USB,
     * Bluetooth, headset, ads, response-click or always-air-button keys, which keep their stored
     * values.
     */
    void _applyBike() {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean("onMannerMode", false);
        editor.putBoolean("onWIFI", false);
        editor.putBoolean("goHomescreen", false);
        editor.putBoolean("offTMap", false);
        editor.putBoolean("offHotspot", false);
        editor.putBoolean("callMap", false);
        editor.putBoolean("powerOffReady", false);
        editor.putBoolean("offOnlyDataApp", false);
        editor.putBoolean("onAirplaneMode", false);
        editor.putBoolean("offMobileData", false);
        editor.putBoolean("stopMusic2", false);
        editor.putBoolean("offAutoRotation", false);
        editor.putBoolean("runDeviceCare", false);
        editor.putBoolean("runSmartThings", false);
        editor.putBoolean("onGPS", false);
        editor.putBoolean("onSoundMode", false);
        editor.putBoolean("offWIFI", false);
        editor.putBoolean("startupControlVol", false);
        editor.putBoolean("powerMode", false);
        editor.putBoolean("onHotspot", false);
        editor.putBoolean("onAirButton", false);
        editor.putBoolean("stopMusic", false);
        editor.putBoolean("onAutoClick", false);
        editor.putBoolean("onOnlyDataApp", false);
        editor.putBoolean("offAirplaneMode", false);
        editor.putBoolean("onMobileData", false);
        editor.putBoolean("onSpeakSMS", false);
        editor.putBoolean("onSpeakInfo", false);
        editor.putBoolean("onSpeakNotification", false);
        editor.putBoolean("onAutoRotation", false);
        editor.putBoolean("forcePowerMode", false);
        editor.putBoolean("waitInternetMode", false);
        editor.putBoolean("onVoiceGuidance", true);
        editor.putBoolean("startup", true);
        editor.putBoolean("fastAirplaneMode", true);
        editor.putBoolean("succeededAirplaneModeOff3", false);
        editor.putBoolean("succeededAirplaneModeOn3", false);
        editor.putBoolean("offGPS", false);
        editor.putBoolean("exitLexibyReady", false);
        editor.putBoolean("startNFC", false);
        editor.putBoolean("onFlashLight", false);
        editor.putBoolean("onExitButton", false);
        editor.putBoolean("allNFCMode", false);
        editor.putBoolean("rocketOn", false);
        editor.putBoolean("onAirMenu", false);
        editor.putInt("onAirMenuType", 0);

        // NFC mode and manual mode share the home-screen, exit, bike-mode and rotation flags. Only
        // NFC adds startNFC and allNFCMode.
        if (mNFC) {
            editor.putBoolean("offTMap", true);
            editor.putBoolean("startNFC", true);
            editor.putBoolean("allNFCMode", true);
            editor.putBoolean("goHomescreen", true);
            editor.putBoolean("onExitButton", true);
            editor.putBoolean("bikeModeOn", true);
            editor.putBoolean("onAutoRotation", true);
        }
        else {
            editor.putBoolean("offTMap", true);
            editor.putBoolean("goHomescreen", true);
            editor.putBoolean("onExitButton", true);
            editor.putBoolean("bikeModeOn", true);
            editor.putBoolean("onAutoRotation", true);

            // On page 1, checkBox1 appears only after option 2, the manual choice, is tapped. Its
            // tick adds rocketOn.
            CheckBox chkUseRocket = findViewById(R.id.checkBox1);
            if (chkUseRocket.isChecked())
                editor.putBoolean("rocketOn", true);
        }

        if (mNavi)
            editor.putString("startupPkg", mStartPkg);

        // Same media handling as the desk profile: the media package plus the two previous-app
        // keys, which the air menu box below can override.
        if (mMusic) {
            editor.putString("mediaPkg", mMediaPkg);
            editor.putBoolean("useNormalPreviousApp", true);
            editor.putBoolean("startupBefore", true);
        }

        CheckBox chkUseAirMenu = findViewById(R.id.checkBox2);
        if (chkUseAirMenu.isChecked()) {
            editor.putBoolean("onAirMenu", true);
            editor.putInt("onAirMenuType", 3);
            editor.putBoolean("airMenuInfoBatteryTemperature", true);
            editor.putBoolean("airMenuInfoCurrentTime", true);
            editor.putBoolean("airMenuInfoCurrentWeather", true);
            editor.putBoolean("airMenuInfoChargeSpeed", true);
            editor.putBoolean("airMenuInfoMediaTitle", true);
            editor.putBoolean("airMenuInfoMediaArtist", true);
            editor.putBoolean("airMenuInfoMediaAlbum", true);
            editor.putBoolean("airMenuWakeup", true);
            editor.putBoolean("airMenuInfoAutohide", true);
            editor.putBoolean("useNormalPreviousApp", false);
        }

        editor.putLong("finishedGuidance", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Stores the profile for builds other than bike and desk. mPower chooses between the forced
     * power mode and the Bluetooth option, and under the Bluetooth option checkBox1 decides
     * whether powerMode is also turned on. The baseline reset is shorter than in the other two
     * apply methods, so keys such as startNFC, onExitButton and rocketOn are left as stored.
     */
    void _apply() {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean("onMannerMode", false);
        editor.putBoolean("onWIFI", false);
        editor.putBoolean("goHomescreen", false);
        editor.putBoolean("offTMap", false);
        editor.putBoolean("offHotspot", false);
        editor.putBoolean("callMap", false);
        editor.putBoolean("powerOffReady", false);
        editor.putBoolean("offOnlyDataApp", false);
        editor.putBoolean("onAirplaneMode", false);
        editor.putBoolean("offMobileData", false);
        editor.putBoolean("stopMusic2", false);
        editor.putBoolean("offAutoRotation", false);
        editor.putBoolean("runDeviceCare", false);
        editor.putBoolean("runSmartThings", false);
        editor.putBoolean("onGPS", false);
        editor.putBoolean("onSoundMode", false);
        editor.putBoolean("offWIFI", false);
        editor.putBoolean("startupControlVol", false);
        editor.putBoolean("powerMode", false);
        editor.putBoolean("onHotspot", false);
        editor.putBoolean("onAirButton", false);
        editor.putBoolean("stopMusic", false);
        editor.putBoolean("onAutoClick", false);
        editor.putBoolean("onOnlyDataApp", false);
        editor.putBoolean("offAirplaneMode", false);
        editor.putBoolean("onMobileData", false);
        editor.putBoolean("onSpeakSMS", false);
        editor.putBoolean("onSpeakInfo", false);
        editor.putBoolean("onSpeakNotification", false);
        editor.putBoolean("onAutoRotation", false);
        editor.putBoolean("forcePowerMode", false);
        editor.putBoolean("waitInternetMode", false);
        editor.putBoolean("onVoiceGuidance", true);
        editor.putBoolean("startup", true);
        editor.putBoolean("fastAirplaneMode", true);
        editor.putBoolean("succeededAirplaneModeOff3", false);
        editor.putBoolean("succeededAirplaneModeOn3", false);
        editor.putBoolean("offGPS", false);
        editor.putBoolean("onAirMenu", false);
        editor.putInt("onAirMenuType", 0);

        // Both branches set offTMap and powerOffReady. The power option adds powerMode,
        // goHomescreen and forcePowerMode.
        if (mPower) {
            editor.putBoolean("powerMode", true);
            editor.putBoolean("offTMap", true);
            editor.putBoolean("powerOffReady", true);
            editor.putBoolean("goHomescreen", true);
            editor.putBoolean("forcePowerMode", true);
        }
        else {
            editor.putBoolean("offTMap", true);
            editor.putBoolean("powerOffReady", true);

            // Here checkBox1 is the box that was shown together with the car dialog when option 2
            // was tapped on page 1.
            CheckBox chkForcePower = findViewById(R.id.checkBox1);
            if (chkForcePower.isChecked())
                editor.putBoolean("powerMode", true);
        }

        if (mNavi)
            editor.putString("startupPkg", mStartPkg);

        // The media settings and the air menu block below behave as in the bike and desk profiles.
        if (mMusic) {
            editor.putString("mediaPkg", mMediaPkg);
            editor.putBoolean("useNormalPreviousApp", true);
            editor.putBoolean("startupBefore", true);
        }

        CheckBox chkUseAirMenu = findViewById(R.id.checkBox2);
        if (chkUseAirMenu.isChecked()) {
            editor.putBoolean("onAirMenu", true);
            editor.putInt("onAirMenuType", 3);
            editor.putBoolean("airMenuInfoBatteryTemperature", true);
            editor.putBoolean("airMenuInfoCurrentTime", true);
            editor.putBoolean("airMenuInfoCurrentWeather", true);
            editor.putBoolean("airMenuInfoChargeSpeed", true);
            editor.putBoolean("airMenuInfoMediaTitle", true);
            editor.putBoolean("airMenuInfoMediaArtist", true);
            editor.putBoolean("airMenuInfoMediaAlbum", true);
            editor.putBoolean("airMenuWakeup", true);
            editor.putBoolean("airMenuInfoAutohide", true);
            editor.putBoolean("useNormalPreviousApp", false);
        }

        editor.putLong("finishedGuidance", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Runs 1.5 seconds after page 5: it opens FinishActivity, closes this wizard, and replaces the
     * default transition with a fade.
     */
    Runnable irun = new Runnable() {
        public void run() {
            Intent exitIntent = new Intent(GuidanceActivity2.this, FinishActivity.class);
            startActivity(exitIntent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };

    /**
     * Redraws the shared layout for page step and records it in mStep; a negative step, which Ok
     * produces from page 0, is ignored. Each page sets visibility, texts and icons of the same
     * widgets and checks the radio button that matches the stored choice. When that check changes,
     * the radio group listener fires and re-applies the choice to the fields. Page 5 draws nothing
     * and applies the profile instead, and a step above 5 only changes mStep.
     */
    void _makeCurrentStep(int step) {
        if (step < 0)
            return;

        mStep = step;

        // Stays empty except on page 2, where it becomes the package the navigation spinner should
        // preselect.
        String startupPkg = "empty";
        Button buttonOk = findViewById(R.id.buttonOk);
        Button buttonEdit = findViewById(R.id.buttonEdit);
        ImageView intro = findViewById(R.id.intro);
        LinearLayout layoutSelect = findViewById(R.id.layoutSelect);
        LinearLayout layoutImage = findViewById(R.id.layoutImage);
        TextView tv = findViewById(R.id.textView22);
        RadioButton rb1 = findViewById(R.id.radioButton1);
        RadioButton rb2 = findViewById(R.id.radioButton2);
        RadioButton rb3 = findViewById(R.id.radioButton3);
        RadioButton rb4 = findViewById(R.id.radioButton4);
        RadioButton rb5 = findViewById(R.id.radioButton5);
        TextView tvDesc = findViewById(R.id.TextView_x);
        TextView tvDesc2 = findViewById(R.id.textView1);
        Spinner spinner = findViewById(R.id.spinnerList);
        CheckBox chk1 = findViewById(R.id.checkBox1);
        CheckBox chk2 = findViewById(R.id.checkBox2);
        SharedPreferences prefs = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);

        // Page 0 shows the intro image and two description texts, with only the forward (Edit)
        // button visible.
        if (mStep == 0) {
            buttonOk.setVisibility(View.GONE);
            buttonEdit.setVisibility(View.VISIBLE);
            layoutSelect.setVisibility(View.GONE);
            layoutImage.setVisibility(View.VISIBLE);
            tvDesc.setVisibility(View.VISIBLE); tvDesc2.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE); chk1.setVisibility(View.GONE);
            tvDesc.setText(getString(R.string.guidance_text_114)); tvDesc2.setText(getString(R.string.guidance_text_115));
        }
        else if (mStep == 1) {
            buttonOk.setVisibility(View.VISIBLE);
            buttonEdit.setVisibility(View.VISIBLE);
            layoutSelect.setVisibility(View.VISIBLE);
            layoutImage.setVisibility(View.GONE);
            tvDesc.setVisibility(View.GONE); tvDesc2.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE); chk1.setVisibility(View.GONE);
            rb3.setVisibility(View.GONE); rb4.setVisibility(View.GONE); rb5.setVisibility(View.GONE);

            tv.setText(getString(R.string.guidance_text_116));
            if (MainActivity.BUILD_TO.equals("bike")) {
                rb1.setText(getString(R.string.guidance_text_134)); rb2.setText(getString(R.string.guidance_text_135));
                rb1.setBackground(ContextCompat.getDrawable(this, R.drawable.speaker48));
                rb2.setBackground(ContextCompat.getDrawable(this, R.drawable.touch48));
                // Checking the option that matches mNFC keeps the field and the radio state in
                // step when the user comes back to this page.
                if (mNFC) {
                    rb1.setChecked(true); rb2.setChecked(false);
                }
                else {
                    rb1.setChecked(false); rb2.setChecked(true);
                }
            }
            else if (MainActivity.BUILD_TO.equals("desk")) {
                rb1.setText(getString(R.string.guidance_text_134)); rb2.setText(getString(R.string.guidance_text_135));

                Drawable iconSpeaker = ContextCompat.getDrawable(this, R.drawable.speaker48);
                Drawable iconTouch = ContextCompat.getDrawable(this, R.drawable.touch48);
                rb1.setBackground(iconSpeaker);
                rb2.setBackground(iconTouch);

                // When no mode has been chosen yet, the headset option is preselected, and the
                // resulting check event sets mHeadset.
                if (mNFC) { rb1.setChecked(true); }
                else if (mManual) { rb2.setChecked(true); }
                else if (mHeadset) { rb3.setChecked(true); }
                else if (mUsb) { rb4.setChecked(true); }
                else if (mAutoScroll) { rb5.setChecked(true); }
                else { rb3.setChecked(true); }

                rb3.setVisibility(View.VISIBLE);
                rb4.setVisibility(View.VISIBLE);
                rb5.setVisibility(View.VISIBLE);

                Drawable iconHeadphone = ContextCompat.getDrawable(this, R.drawable.headphone48);
                Drawable iconUsb = ContextCompat.getDrawable(this, R.drawable.usb48);
                Drawable iconManga = ContextCompat.getDrawable(this, R.drawable.manga48);
                rb3.setBackground(iconHeadphone);
                rb4.setBackground(iconUsb);
                rb5.setBackground(iconManga);

                rb3.setText(getString(R.string.guidance_text_136)); rb4.setText(getString(R.string.guidance_text_137)); rb5.setText(getString(R.string.guidance_text_138));
            }
            else {
                rb1.setText(getString(R.string.guidance_text_117)); rb2.setText(getString(R.string.guidance_text_118));
                rb1.setBackground(ContextCompat.getDrawable(this, R.drawable.electrical48));
                rb2.setBackground(ContextCompat.getDrawable(this, R.drawable.bluetooth48));
                if (mPower) {
                    rb1.setChecked(true); rb2.setChecked(false);
                }
                else {
                    rb1.setChecked(false);rb2.setChecked(true);
                }
            }
        }
        else if (mStep == 2) {
            // Page 2 asks whether to start a navigation app, and which. _getRecommendApp runs on
            // every visit, so it can switch on includeSystemApp just before the list is built.
            String item = _getRecommendApp();
            // An app already picked in the spinner takes priority over the recommendation.
            startupPkg = (!"empty".equals(mStartPkg)) ? mStartPkg : item;
            buttonOk.setVisibility(View.VISIBLE);
            buttonEdit.setVisibility(View.VISIBLE);
            layoutSelect.setVisibility(View.VISIBLE);
            layoutImage.setVisibility(View.GONE);
            rb3.setVisibility(View.GONE); rb4.setVisibility(View.GONE); rb5.setVisibility(View.GONE);
            tvDesc.setVisibility(View.GONE); tvDesc2.setVisibility(View.GONE);
            chk2.setVisibility(View.GONE);

            tv.setText(getString(R.string.guidance_text_119));
            rb1.setText(getString(R.string.guidance_text_120)); rb2.setText(getString(R.string.guidance_text_121));
            rb1.setBackground(ContextCompat.getDrawable(this, R.drawable.directions48));
            rb2.setBackground(ContextCompat.getDrawable(this, R.drawable.donottouch48));

            // mNaviPos receives the row to select. System apps are listed only when includeSystemApp
            // is set, which the recommendation above may just have turned on.
            spinner.setAdapter(_makeAppList(startupPkg, prefs.getBoolean("includeSystemApp", false), false, mNaviPos));
            // Selects the row that _makeAppList computed, so a returning user sees the app chosen
            // before.
            spinner.setSelection(mNaviPos.Get());
            spinner.invalidate();

            // A new listener replaces the old one on each visit. It stores whatever the adapter
            // reports for the picked row as mStartPkg.
            spinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            mStartPkg = parent.getItemAtPosition(position).toString();
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

            spinner.setEnabled(true);
            // setForeground exists only from API 23 (M), hence the version check. Passing null
            // clears a crossed-out icon left on the spinner by an earlier no choice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) spinner.setForeground(null);
            spinner.setVisibility(View.VISIBLE); chk1.setVisibility(View.GONE);
            // When no navigation app is wanted, the spinner stays visible but is disabled and
            // overlaid with the do-not-touch icon, the same state the radio listener sets on a
            // later change.
            if (mNavi) { rb1.setChecked(true); rb2.setChecked(false); }
            else {
                rb1.setChecked(false); rb2.setChecked(true);
                spinner.setEnabled(false);
                Drawable iconNoTouch = ContextCompat.getDrawable(this, R.drawable.donottouch48);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) spinner.setForeground(iconNoTouch);
            }
        }
        else if (mStep == 3) {
            // Page 3 follows the page 2 pattern for the media app, but system apps are never
            // listed and no app is recommended; the row for mMediaPkg is preselected.
            buttonOk.setVisibility(View.VISIBLE);
            buttonEdit.setVisibility(View.VISIBLE);
            layoutSelect.setVisibility(View.VISIBLE);
            layoutImage.setVisibility(View.GONE);

            tv.setText(getString(R.string.guidance_text_122));
            rb1.setText(getString(R.string.guidance_text_123)); rb2.setText(getString(R.string.guidance_text_124));
            rb1.setBackground(ContextCompat.getDrawable(this, R.drawable.music));
            rb2.setBackground(ContextCompat.getDrawable(this, R.drawable.musicoff48));
            tvDesc.setVisibility(View.GONE); tvDesc2.setVisibility(View.GONE);

            spinner.setAdapter(_makeAppList(mMediaPkg, false, false, mMediaPos));
            spinner.setSelection(mMediaPos.Get());
            spinner.invalidate();

            spinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            mMediaPkg = parent.getItemAtPosition(position).toString();
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

            spinner.setEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) spinner.setForeground(null);
            spinner.setVisibility(View.VISIBLE);chk1.setVisibility(View.GONE);
            if (mMusic) { rb1.setChecked(true); rb2.setChecked(false); }
            else {
                rb1.setChecked(false); rb2.setChecked(true);
                spinner.setEnabled(false);
                Drawable iconMusicOff = ContextCompat.getDrawable(this, R.drawable.musicoff48);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) spinner.setForeground(iconMusicOff);
            }
        }
        else if (mStep == 4) {
            // Page 4 explains the accessibility service and asks for it at once when it is not yet
            // granted. The Edit button asks again and blocks the move to page 5 until it is
            // granted.
            buttonOk.setVisibility(View.VISIBLE);
            buttonEdit.setVisibility(View.VISIBLE);
            layoutSelect.setVisibility(View.GONE);
            layoutImage.setVisibility(View.VISIBLE);
            tvDesc.setText(getString(R.string.guidance_text_125));
            tvDesc2.setText(getString(R.string.guidance_text_126));
            tvDesc.setVisibility(View.VISIBLE);
            tvDesc2.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            chk1.setVisibility(View.GONE);
            chk2.setVisibility(View.GONE);

            if (!SAccessibilityService.checkAccessibilityPermissions(getApplicationContext())) {
                SAccessibilityService.setAccessibilityPermissions(mAct, getApplicationContext().getString(R.string.ui_control9));
            }
        }
        else if (mStep == 5) {
            // Page 5 stores the profile for the running build, then irun leaves the wizard after
            // 1.5 seconds.
            if (MainActivity.BUILD_TO.equals("bike"))
                _applyBike();
            else if (MainActivity.BUILD_TO.equals("desk"))
                _applyDesk();
            else
                _apply();

            handler.postDelayed(irun, 1500);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Back closes the wizard at once instead of returning a page; the Ok button is the way back.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Unregisters the forceExit receiver registered in onCreate. Clearing the field keeps it from
     * being unregistered twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Sets up the window and layout, registers the forceExit receiver, wires all button, radio and
     * check box listeners, and draws page 0. mSettings and handler are assigned before any page
     * that needs them can be drawn.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_beginner);
        mAct = this;
        handler = new Handler();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CLEANUP);
        registerReceiver(receiver, filter);
        mSettings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);

        // The Ok button steps back a page. From page 0 it would ask for page -1, which
        // _makeCurrentStep ignores, and that page hides Ok anyway.
        Button btnOk = findViewById(R.id.buttonOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _makeCurrentStep(mStep - 1);
            }
        });

        // The Edit button steps forward. It first checks what the current page needs, and when
        // something is missing it opens the matching settings screen and returns without moving.
        Button btnEdit = findViewById(R.id.buttonEdit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mStep == 1) {
                    // NFC mode needs an NFC adapter that is switched on. A device without an
                    // adapter is also sent to the NFC settings and stays on page 1.
                    if (mNFC) {
                        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(mAct);
                        if (nfcAdapter != null) {
                            if (!nfcAdapter.isEnabled()) {
                                Intent nfcIntent = new Intent(Settings.ACTION_NFC_SETTINGS);
                                startActivity(nfcIntent);
                                Toast.makeText(getApplicationContext(), getString(R.string.nfc_description), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        else {
                            Intent nfcIntent = new Intent(Settings.ACTION_NFC_SETTINGS);
                            startActivity(nfcIntent);
                            Toast.makeText(getApplicationContext(), getString(R.string.nfc_description), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
                else if (mStep == 3) {
                    // Choosing music on page 3 requires notification listener access, checked
                    // through NotificationListener.isEnabled. FLAG_ACTIVITY_NEW_TASK is added to
                    // the settings intent.
                    if (mMusic) {
                        if (!NotificationListener.isEnabled(mAct)) {
                            Toast.makeText(mAct, getString(R.string.permission_description), Toast.LENGTH_LONG).show();
                            mAct.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            return;
                        }
                    }
                }
                else if (mStep == 4) {
                    if (!SAccessibilityService.checkAccessibilityPermissions(getApplicationContext())) {
                        SAccessibilityService.setAccessibilityPermissions(mAct, getApplicationContext().getString(R.string.ui_control9));
                        return;
                    }
                }

                _makeCurrentStep(mStep+1);
            }
        });

        // Page 0 is drawn before the radio group listener below is attached, so no check event
        // fires for it. Later pages run with the listener in place.
        _makeCurrentStep(0);

        // Central handler for the shared radio buttons. By build and page it updates the choice
        // fields, and on pages 2 and 3 it either enables the spinner or disables it and lays the
        // matching crossed-out icon over it. It fires for user taps and also for setChecked calls
        // from _makeCurrentStep.
        RadioGroup rg = findViewById(R.id.radioGroup);
        rg.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        Spinner spinner = findViewById(R.id.spinnerList);
                        if (MainActivity.BUILD_TO.equals("bike")) {
                            switch (checkedId) {
                                case R.id.radioButton1:
                                    if (mStep == 1) {
                                        mNFC = true;
                                    }
                                    else if (mStep == 2) {
                                        mNavi = true;
                                        spinner.setEnabled(true);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) spinner.setForeground(null);
                                    }
                                    else if (mStep == 3) {
                                        mMusic = true;
                                        spinner.setEnabled(true);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) spinner.setForeground(null);
                                    }
                                    break;
                                case R.id.radioButton2:
                                    if (mStep == 1) {
                                        mNFC = false;

                                        // The manual option needs the overlay permission. Without
                                        // it only a toast is shown, and the choice still stands.
                                        if (!SUtil.CheckPermissionOverlay(mAct))
                                            Toast.makeText(mAct, getString(R.string.permission_description), Toast.LENGTH_LONG).show();
                                    }
                                    else if (mStep == 2) {
                                        mNavi = false;
                                        spinner.setEnabled(false);
                                        Drawable iconNoTouch = ContextCompat.getDrawable(mAct, R.drawable.donottouch48);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) spinner.setForeground(iconNoTouch);
                                    }
                                    else if (mStep == 3) {
                                        mMusic = false;
                                        spinner.setEnabled(false);
                                        Drawable iconMusicOff = ContextCompat.getDrawable(mAct, R.drawable.musicoff48);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) spinner.setForeground(iconMusicOff);
                                    }
                                    break;
                            }
                        }
                        else if (MainActivity.BUILD_TO.equals("desk")) {
                            switch (checkedId) {
                                case R.id.radioButton1:
                                    // Each desk option on page 1 sets its own flag and clears the
                                    // other four, so at most one start mode is true afterwards.
                                    if (mStep == 1) {
                                        mNFC = true;
                                        mManual = false;
                                        mHeadset = false;
                                        mUsb = false;
                                        mAutoScroll = false;
                                    }
                                    else if (mStep == 2) {
                                        mNavi = true;
                                        spinner.setEnabled(true);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) spinner.setForeground(null);
                                    }
                                    else if (mStep == 3) {
                                        mMusic = true;
                                        spinner.setEnabled(true);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) spinner.setForeground(null);
                                    }
                                    break;
                                case R.id.radioButton2:
                                    if (mStep == 1) {
                                        mNFC = false;
                                        mManual = true;
                                        mHeadset = false;
                                        mUsb = false;
                                        mAutoScroll = false;

                                        if (!SUtil.CheckPermissionOverlay(mAct))
                                            Toast.makeText(mAct, getString(R.string.permission_description), Toast.LENGTH_LONG).show();
                                    }
                                    else if (mStep == 2) {
                                        mNavi = false;
                                        spinner.setEnabled(false);
                                        Drawable iconNoTouch = ContextCompat.getDrawable(mAct, R.drawable.donottouch48);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) spinner.setForeground(iconNoTouch);
                                    }
                                    else if (mStep == 3) {
                                        mMusic = false;
                                        spinner.setEnabled(false);
                                        Drawable iconMusicOff = ContextCompat.getDrawable(mAct, R.drawable.musicoff48);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) spinner.setForeground(iconMusicOff);
                                    }
                                    break;
                                // Options 3 to 5 are shown only on desk page 1, so on any other
                                // page they change nothing.
                                case R.id.radioButton3:
                                    if (mStep == 1) {
                                        mNFC = false;
                                        mManual = false;
                                        mHeadset = true;
                                        mUsb = false;
                                        mAutoScroll = false;
                                    }
                                    break;
                                case R.id.radioButton4:
                                    if (mStep == 1) {
                                        mNFC = false;
                                        mManual = false;
                                        mHeadset = false;
                                        mUsb = true;
                                        mAutoScroll = false;
                                    }
                                    break;
                                case R.id.radioButton5:
                                    if (mStep == 1) {
                                        mNFC = false;
                                        mManual = false;
                                        mHeadset = false;
                                        mUsb = false;
                                        mAutoScroll = true;

                                        // Auto scroll, like the manual option, warns when the
                                        // overlay permission is missing but keeps the choice.
                                        if (!SUtil.CheckPermissionOverlay(mAct))
                                            Toast.makeText(mAct, getString(R.string.permission_description), Toast.LENGTH_LONG).show();
                                    }
                                    break;
                            }
                        }
                        else {
                            // Other builds: on page 1 the two options set mPower, and pages 2 and
                            // 3 behave as in the bike and desk builds.
                            switch(checkedId) {
                                case R.id.radioButton1:
                                    if (mStep == 1) {
                                        mPower = true;
                                    }
                                    else if (mStep == 2) {
                                        mNavi = true;
                                        spinner.setEnabled(true);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) spinner.setForeground(null);
                                    }
                                    else if (mStep == 3) {
                                        mMusic = true;
                                        spinner.setEnabled(true);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) spinner.setForeground(null);
                                    }
                                    break;
                                case R.id.radioButton2:
                                    if (mStep == 1) {
                                        mPower = false;
                                    }
                                    else if (mStep == 2) {
                                        mNavi = false;
                                        spinner.setEnabled(false);
                                        Drawable iconNoTouch = ContextCompat.getDrawable(mAct, R.drawable.donottouch48);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) spinner.setForeground(iconNoTouch);
                                    }
                                    else if (mStep == 3) {
                                        mMusic = false;
                                        spinner.setEnabled(false);
                                        Drawable iconMusicOff = ContextCompat.getDrawable(mAct, R.drawable.musicoff48);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) spinner.setForeground(iconMusicOff);
                                    }
                                    break;
                            }
                        }
                    }
                });

        // These click listeners only update the explanation text and check boxes under the
        // options. They fire on taps, not on setChecked, so a page's help text appears only after
        // the user taps an option.
        RadioButton rb1 = findViewById(R.id.radioButton1);
        rb1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.BUILD_TO.equals("bike")) {
                    if (mStep == 1) {
                        // checkBox1 belongs to option 2 on this page, so tapping option 1 hides
                        // it.
                        CheckBox chkForcePower = findViewById(R.id.checkBox1); chkForcePower.setVisibility(View.GONE);
                        TextView tvDesc = findViewById(R.id.textView1);
                        tvDesc.setText(getString(R.string.guidance_text_132)); tvDesc.setVisibility(View.VISIBLE);
                    }
                    else if (mStep == 2) {
                        TextView tvDesc = findViewById(R.id.textView1);
                        tvDesc.setText(getString(R.string.guidance_text_129)); tvDesc.setVisibility(View.VISIBLE);
                    }
                    else if (mStep == 3) {
                        TextView tvDesc = findViewById(R.id.textView1);
                        tvDesc.setText(getString(R.string.guidance_text_130)); tvDesc.setVisibility(View.VISIBLE);
                    }
                }
                else if (MainActivity.BUILD_TO.equals("desk")) {
                    if (mStep == 1) {
                        CheckBox chkForcePower = findViewById(R.id.checkBox1); chkForcePower.setVisibility(View.GONE);
                        TextView tvDesc = findViewById(R.id.textView1);
                        tvDesc.setText(getString(R.string.guidance_text_132)); tvDesc.setVisibility(View.VISIBLE);
                    }
                    else if (mStep == 2) {
                        TextView tvDesc = findViewById(R.id.textView1);
                        tvDesc.setText(getString(R.string.guidance_text_129)); tvDesc.setVisibility(View.VISIBLE);
                    }
                    else if (mStep == 3) {
                        TextView tvDesc = findViewById(R.id.textView1);
                        tvDesc.setText(getString(R.string.guidance_text_130)); tvDesc.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Other builds use their own page 1 text here and add the air menu box on page
                    // 3.
                    if (mStep == 1) {
                        CheckBox chkForcePower = findViewById(R.id.checkBox1); chkForcePower.setVisibility(View.GONE);
                        TextView tvDesc = findViewById(R.id.textView1);
                        tvDesc.setText(getString(R.string.guidance_text_128)); tvDesc.setVisibility(View.VISIBLE);
                    }
                    else if (mStep == 2) {
                        TextView tvDesc = findViewById(R.id.textView1);
                        tvDesc.setText(getString(R.string.guidance_text_129)); tvDesc.setVisibility(View.VISIBLE);
                    }
                    else if (mStep == 3) {
                        TextView tvDesc = findViewById(R.id.textView1);
                        tvDesc.setText(getString(R.string.guidance_text_130)); tvDesc.setVisibility(View.VISIBLE);

                        // Only this build offers the air menu box, shown on page 3 after option 1
                        // is tapped. The apply methods read its tick.
                        CheckBox chkUseAirMenu = findViewById(R.id.checkBox2);
                        chkUseAirMenu.setText(getString(R.string.ui_drawer_64));
                        chkUseAirMenu.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        RadioButton rb2 = findViewById(R.id.radioButton2);
        // On page 1, tapping option 2 shows checkBox1. In the bike and desk builds it gets the
        // ui_switch27 label, and _applyBike and _applyDesk store its tick as rocketOn; other
        // builds show it next to the car Bluetooth dialog.
        rb2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.BUILD_TO.equals("bike")) {
                    if (mStep == 1) {
                        TextView tvDesc = findViewById(R.id.textView1);
                        tvDesc.setText(getString(R.string.guidance_text_133)); tvDesc.setVisibility(View.VISIBLE);

                        CheckBox chkForcePower = findViewById(R.id.checkBox1);
                        chkForcePower.setText(getString(R.string.ui_switch27)); chkForcePower.setVisibility(View.VISIBLE);
                    }
                }
                else if (MainActivity.BUILD_TO.equals("desk")) {
                    if (mStep == 1) {
                        TextView tvDesc = findViewById(R.id.textView1);
                        tvDesc.setText(getString(R.string.guidance_text_133)); tvDesc.setVisibility(View.VISIBLE);

                        CheckBox chkForcePower = findViewById(R.id.checkBox1);
                        chkForcePower.setText(getString(R.string.ui_switch27)); chkForcePower.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (mStep == 1) {
                        // Opens the bonded-device dialog each time option 2 is tapped on page 1,
                        // so car devices can be chosen or changed.
                        _getBluetoothList();
                        CheckBox chkForcePower = findViewById(R.id.checkBox1); chkForcePower.setVisibility(View.VISIBLE);
                        TextView tvDesc = findViewById(R.id.textView1);
                        tvDesc.setText(getString(R.string.guidance_text_127)); tvDesc.setVisibility(View.VISIBLE);
                    }
                }
            }
        });


        RadioButton rb3 = findViewById(R.id.radioButton3);
        rb3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This condition holds exactly when the build is desk, the only build that shows
                // options 3 to 5.
                if (!MainActivity.BUILD_TO.equals("bike") && MainActivity.BUILD_TO.equals("desk")) {
                    if (mStep == 1) {
                        CheckBox chkForcePower = findViewById(R.id.checkBox1); chkForcePower.setVisibility(View.GONE);
                        TextView tvDesc = findViewById(R.id.textView1);
                        tvDesc.setText(getString(R.string.guidance_text_204)); tvDesc.setVisibility(View.VISIBLE);
                    }
                }
            }
        });


        RadioButton rb4 = findViewById(R.id.radioButton4);
        rb4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MainActivity.BUILD_TO.equals("bike") && MainActivity.BUILD_TO.equals("desk")) {
                    if (mStep == 1) {
                        CheckBox chkForcePower = findViewById(R.id.checkBox1); chkForcePower.setVisibility(View.GONE);
                        TextView tvDesc = findViewById(R.id.textView1);
                        tvDesc.setText(getString(R.string.guidance_text_205)); tvDesc.setVisibility(View.VISIBLE);
                    }
                }
            }
        });


        RadioButton rb5 = findViewById(R.id.radioButton5);
        rb5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MainActivity.BUILD_TO.equals("bike") && MainActivity.BUILD_TO.equals("desk")) {
                    if (mStep == 1) {
                        CheckBox chkForcePower = findViewById(R.id.checkBox1); chkForcePower.setVisibility(View.GONE);
                        TextView tvDesc = findViewById(R.id.textView1);
                        tvDesc.setText(getString(R.string.guidance_text_139)); tvDesc.setVisibility(View.VISIBLE);
                    }
                }
            }
        });


        // Ticking the air menu box only warns when the overlay permission is missing. The tick is
        // kept and stored anyway.
        CheckBox chk2 = findViewById(R.id.checkBox2);
        chk2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!SUtil.CheckPermissionOverlay(mAct))
                        Toast.makeText(mAct, getString(R.string.permission_description), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Leaves the wizard for MainActivity without storing a profile, and passes type guide2 as
        // an intent extra.
        Button btnClose2 = findViewById(R.id.buttonClose2);
        btnClose2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GuidanceActivity2.this, MainActivity.class);
                intent.putExtra("type", "guide2");
                startActivity(intent);
                finish();
            }
        });
    }
}
