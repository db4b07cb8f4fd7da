/*
 * Drives AirMenuActivity and checks what it stores in the shared preferences, which views it
 * enables, the toasts it shows and the activity it starts. Each test seeds any keys it needs
 * before start() builds the activity, then clicks views or sets text and reads the results back.
 */
package com.selronor.lexi_bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** AirMenuActivity: menu types, size and transparency, the paid type's trial, its purchase. */
@RunWith(RobolectricTestRunner.class)
public class AirMenuTest {
    /**
     * Tests seed keys in this file before building the activity and read its results from it
     * afterwards.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);

    private AirMenuActivity start() {
        return Robolectric.buildActivity(AirMenuActivity.class).setup().get();
    }

    @Test
    public void typeRadiosStoreTypeAndEnableTheirSwitches() {
        // Set to true first, so the test can see the first type turn it back to false.
        prefs.edit().putBoolean("airMenuInfoMediaTitle", true).commit();
        AirMenuActivity act = start();
        // The fourth radio is expected to store type 3 and turn the menu on, and the first to
        // store 0, turn it off and disable its switches.
        act.findViewById(R.id.radioButton4).performClick();
        assertEquals(3, prefs.getInt("onAirMenuType", -1));
        assertTrue(prefs.getBoolean("onAirMenu", false));
        assertTrue(act.findViewById(R.id.switchAirMenu1).isEnabled());
        assertTrue(act.findViewById(R.id.spinnerList).isEnabled());
        act.findViewById(R.id.radioButton1).performClick();
        assertEquals(0, prefs.getInt("onAirMenuType", -1));
        assertFalse(prefs.getBoolean("onAirMenu", true));
        assertFalse(act.findViewById(R.id.switchAirMenu6).isEnabled());
        assertFalse(prefs.getBoolean("airMenuInfoMediaTitle", true));
    }

    @Test
    public void widthAndTransparencyStoreZeroToHundred() {
        AirMenuActivity act = start();
        EditText width = act.findViewById(R.id.editTextNumberMenuWidth);
        EditText alpha = act.findViewById(R.id.editTextNumberMenuTransparent);
        // setText runs the text listeners at once, so nothing needs idling; 60 is stored as 60 /
        // 100 = 0.6.
        width.setText("55");
        alpha.setText("60");
        assertEquals(55, prefs.getInt("airMenuSize", -1));
        assertEquals(0.6f, prefs.getFloat("airMenuAlpha", -1), 0.0001f);
        // 101 is out of range, so a toast is expected and the stored 55 and 0.6 stay unchanged.
        width.setText("101");
        assertEquals("Must be in 0 ~ 100", ShadowToast.getTextOfLatestToast());
        alpha.setText("101");
        assertEquals(55, prefs.getInt("airMenuSize", -1));
        assertEquals(0.6f, prefs.getFloat("airMenuAlpha", -1), 0.0001f);
        assertEquals(2, ShadowToast.shownToastCount());
        // The prefilled value keeps its decimal point when edited.
        alpha.setText("70.0");
        assertEquals(0.7f, prefs.getFloat("airMenuAlpha", -1), 0.0001f);
    }

    @Test
    public void storedUserAppRowIsPreselected() {
        // With both keys on one package, its row is expected at spinner position 1 and airMenuPkg
        // is not rewritten.
        prefs.edit().putString("userAppPkg", "com.example.user").putString("airMenuPkg", "com.example.user").commit();
        AirMenuActivity act = start();
        GuidanceTest.idle(0);
        assertEquals(1, ((Spinner) act.findViewById(R.id.spinnerList)).getSelectedItemPosition());
        assertEquals("com.example.user", prefs.getString("airMenuPkg", null));
    }

    @Test
    public void paidTypeAfterTrialFallsBack() {
        // A trial end one second before now means the trial is already over at start.
        prefs.edit().putLong("finishAirMenuTime", System.currentTimeMillis() - 1000).commit();
        AirMenuActivity act = start();
        String ended = act.getString(R.string.help_text_98);
        // Choosing the paid type then shows help_text_98, checks the second radio instead and
        // stores neither type key.
        act.findViewById(R.id.radioButton4).performClick();
        assertEquals(ended, ShadowToast.getTextOfLatestToast());
        assertTrue(((RadioButton) act.findViewById(R.id.radioButton2)).isChecked());
        assertFalse(prefs.contains("onAirMenuType"));
        assertFalse(prefs.contains("onAirMenu"));
    }

    @Test
    public void purchaseButtonHandsPurchaseToHub() {
        AirMenuActivity act = start();
        act.findViewById(R.id.buttonUpgrade).performClick();
        GuidanceTest.idle(500);
        Intent hub = shadowOf(act).getNextStartedActivity();
        // The purchase is expected to go through a MainActivity intent carrying type purchase and
        // item name airmenu01.
        assertEquals(MainActivity.class.getName(), hub.getComponent().getClassName());
        assertEquals("purchase", hub.getStringExtra("type"));
        assertEquals("airmenu01", hub.getStringExtra("itemName"));
    }
}
