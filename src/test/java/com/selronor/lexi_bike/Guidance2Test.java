/*
 * Robolectric tests for the beginner wizard, which is reached only the way a user reaches it: by
 * clicking GuidanceActivity's buttonClose3 and then building GuidanceActivity2 from the intent
 * that click started. Each test drives the wizard with buttonEdit as the step button, plus
 * buttonOk, radioButton2 and checkBox1. It then checks visibility, selections, the stored
 * preferences and the activity started at the end. Some tests switch the static flavour
 * MainActivity.BUILD_TO to "desk" or "pro", and tearDown sets it back to "bike". The accessibility
 * grant and looper idling come from GuidanceTest's static helpers.
 */
package com.selronor.lexi_bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSettings;

/** The beginner wizard (GuidanceActivity2), opened from GuidanceActivity's buttonClose3. */
@RunWith(RobolectricTestRunner.class)
public class Guidance2Test {
    /**
     * This is the same preferences file the wizard reads and writes. Tests seed it before
     * openWizard so the wizard sees the values when it is created.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);

    @After
    public void tearDown() {
        // BUILD_TO is static and lives beyond a single test. Restoring "bike" keeps later tests on
        // the default flavour even when a test fails partway.
        MainActivity.BUILD_TO = "bike";
    }

    /**
     * Asserts that the click targets GuidanceActivity2, then builds the wizard from that same
     * intent so any extras it carries reach the wizard.
     */
    private GuidanceActivity2 openWizard() {
        GuidanceActivity guide = Robolectric.buildActivity(GuidanceActivity.class).setup().get();
        guide.findViewById(R.id.buttonClose3).performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(GuidanceActivity2.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(GuidanceActivity2.class, next).setup().get();
    }

    @Test
    public void stepsGoForwardAndBackAndWaitForAccessibility() {
        GuidanceActivity2 wizard = openWizard();
        View next = wizard.findViewById(R.id.buttonEdit);
        View select = wizard.findViewById(R.id.layoutSelect);
        // The first step press shows layoutSelect, and buttonOk hides it again without leaving the
        // wizard.
        next.performClick();
        assertEquals(View.VISIBLE, select.getVisibility());
        wizard.findViewById(R.id.buttonOk).performClick();
        assertEquals(View.GONE, select.getVisibility());
        // Four more presses reach the step described by guidance_text_125. With no accessibility
        // grant in this test, the next press and 1500 ms of looper time lead to the dialog_text23
        // dialog, and finishedGuidance is never written.
        for (int step = 0; step < 4; step++) next.performClick();
        TextView description = wizard.findViewById(R.id.TextView_x);
        assertEquals(wizard.getString(R.string.guidance_text_125), description.getText().toString());
        next.performClick();
        GuidanceTest.idle(1500);
        assertEquals(wizard.getString(R.string.dialog_text23), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(prefs.contains("finishedGuidance"));
    }

    @Test
    public void deskManualChoiceIsKeptOnReturn() {
        // Desk flavour. Choosing radioButton2 and then coming back with buttonOk must keep that
        // radio checked and leave mManual true and mHeadset false.
        MainActivity.BUILD_TO = "desk";
        GuidanceActivity2 wizard = openWizard();
        View next = wizard.findViewById(R.id.buttonEdit);
        next.performClick();
        wizard.findViewById(R.id.radioButton2).performClick();
        next.performClick();
        wizard.findViewById(R.id.buttonOk).performClick();
        assertTrue(((RadioButton) wizard.findViewById(R.id.radioButton2)).isChecked());
        assertTrue(wizard.mManual && !wizard.mHeadset);
    }

    @Test
    public void storedUserAppIsSelectedInNavigationList() {
        // userAppPkg and recommendApp name the same package. After two step presses, spinnerList
        // must have that package string selected.
        prefs.edit().putString("userAppPkg", "com.example.user").putString("recommendApp", "com.example.user").commit();
        GuidanceActivity2 wizard = openWizard();
        View next = wizard.findViewById(R.id.buttonEdit);
        next.performClick();
        next.performClick();
        assertEquals("com.example.user", ((Spinner) wizard.findViewById(R.id.spinnerList)).getSelectedItem());
    }

    @Test
    public void pairedDevicesAreSavedAsCarList() {
        // Pro flavour with BLUETOOTH_CONNECT granted. Two bonded devices are registered, and the
        // saved car list holds only "Car B".
        MainActivity.BUILD_TO = "pro";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice carA = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(carA).setName("Car A");
        BluetoothDevice carB = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(carB).setName("Car B");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(carA, carB)));
        // The car list is stored as carList_size plus carList_0 to carList_(size-1).
        prefs.edit().putInt("carList_size", 1).putString("carList_0", "Car B").commit();
        GuidanceActivity2 wizard = openWizard();
        wizard.findViewById(R.id.buttonEdit).performClick();
        wizard.findViewById(R.id.radioButton2).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The order of the dialog's items is not assumed, so the index for "Car A" is looked up by
        // name.
        List<CharSequence> names = Arrays.asList(shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(names.indexOf("Car A"));
        // Picking "Car A" while "Car B" is already saved gives a size of 2. The two saved names
        // are compared with the dialog items as sets, so the order is not checked.
        assertEquals(2, prefs.getInt("carList_size", 0));
        assertEquals(new HashSet<>(names), new HashSet<>(Arrays.asList(prefs.getString("carList_0", null), prefs.getString("carList_1", null))));
    }

    @Test
    public void applyWritesTouchModeAndOpensFinish() {
        // Accessibility and overlays are both granted so the final step can apply the settings.
        // startNFC is seeded true so the test can see it being cleared.
        GuidanceTest.grantAccessibility();
        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putBoolean("startNFC", true).commit();
        GuidanceActivity2 wizard = openWizard();
        View next = wizard.findViewById(R.id.buttonEdit);
        next.performClick();
        wizard.findViewById(R.id.radioButton2).performClick();
        wizard.findViewById(R.id.checkBox1).performClick();
        // After radioButton2 and checkBox1, four step presses plus 1500 ms apply the choices.
        // Applying clears startNFC, sets onExitButton and rocketOn, stores "empty" as startupPkg
        // and a positive finishedGuidance time, starts FinishActivity and finishes the wizard.
        for (int step = 1; step <= 4; step++) next.performClick();
        GuidanceTest.idle(1500);
        assertFalse(prefs.getBoolean("startNFC", true));
        assertTrue(prefs.getBoolean("onExitButton", false));
        assertTrue(prefs.getBoolean("rocketOn", false));
        assertEquals("empty", prefs.getString("startupPkg", null));
        assertTrue(prefs.getLong("finishedGuidance", 0) > 0);
        assertEquals(FinishActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
    }
}
