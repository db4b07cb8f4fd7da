/*
 * Robolectric tests for GuidanceActivity in the default "bike" flavour. A test picks a preset
 * radio button, presses Apply, confirms the dialog, and then checks the stored preferences and the
 * MainActivity intent that is started, whose "type" and "key" tell the hub what to do next.
 * Further tests check the premium hand-off and the navigation app offered at startup. The static
 * helpers install, grantAccessibility and idle are shared with Guidance2Test. setUp grants
 * accessibility and overlay permission before each test.
 */
package com.selronor.lexi_bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/** GuidanceActivity (bike flavour): presets, the premium hand-off, the startup app. */
@RunWith(RobolectricTestRunner.class)
public class GuidanceTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);

    /** Makes pkg launchable (what SUtil.IsInstallApp asks). */
    static void install(String pkg) {
        // Registers a launcher resolve entry for pkg, with an activity named pkg + ".Main", so a
        // launcher intent limited to that package resolves.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, info);
    }

    static void grantAccessibility() {
        // Lists this app's SAccessibilityService component as the one enabled accessibility
        // service.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.selronor.lexi_bike/com.selronor.lexi_bike.SAccessibilityService");
    }

    /**
     * First runs every task already due, then advances the clock by ms and runs what falls due.
     * idle(0) only runs tasks already queued.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void setUp() {
        grantAccessibility();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Expects Apply to show a confirmation dialog. Clicking its positive button and running 500 ms
     * lets the preset be written and the hub intent be sent.
     */
    private GuidanceActivity applyPreset(int radioId) {
        GuidanceActivity act = Robolectric.buildActivity(GuidanceActivity.class).setup().get();
        act.findViewById(radioId).performClick();
        act.findViewById(R.id.buttonApply).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        return act;
    }

    @Test
    public void presetApplyWritesSettingsAndReturnsToHub() {
        // onAirButton is seeded true so the test can show the preset turning it off. startupPkg
        // stays absent because no navigation app is installed here.
        prefs.edit().putBoolean("onAirButton", true).commit();
        GuidanceActivity act = applyPreset(R.id.radioButton12);
        assertTrue(prefs.getBoolean("exitLexibyReady", false));
        assertTrue(prefs.getBoolean("startNFC", false));
        assertFalse(prefs.getBoolean("onAirButton", true));
        assertFalse(prefs.contains("startupPkg"));
        Intent hub = shadowOf(act).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), hub.getComponent().getClassName());
        assertEquals("guide_bike", hub.getStringExtra("type"));
        // radioButton12 hands the hub key 1 under type "guide_bike".
        assertEquals(1, hub.getIntExtra("key", -1));
    }

    @Test
    public void deskPremiumPresetTurnsVoiceOff() {
        // The try/finally restores the static flavour even when an assertion fails.
        MainActivity.BUILD_TO = "desk";
        try {
            prefs.edit().putBoolean("premiumUpgrade", true).commit();
            GuidanceActivity act = applyPreset(R.id.radioButton22);
            assertFalse(prefs.getBoolean("onVoiceGuidance", true));
            assertTrue(prefs.getBoolean("exitLexibyReady", false));
            assertFalse(prefs.getBoolean("usbOn", true));
            // With premiumUpgrade set, the desk premium preset clears onVoiceGuidance and usbOn
            // and hands the hub key 6.
            assertEquals(6, shadowOf(act).getNextStartedActivity().getIntExtra("key", -1));
        } finally {
            MainActivity.BUILD_TO = "bike";
        }
    }

    @Test
    public void premiumPresetWithoutUpgradeLeadsToUpgrade() {
        // Without premiumUpgrade, picking radioButton21 alone sends the hub key 101, with no Apply
        // step. Feeding that intent to MainActivity then opens UpgradeActivity.
        GuidanceActivity act = Robolectric.buildActivity(GuidanceActivity.class).setup().get();
        act.findViewById(R.id.radioButton21).performClick();
        idle(500);
        Intent hub = shadowOf(act).getNextStartedActivity();
        assertEquals("guide_bike", hub.getStringExtra("type"));
        assertEquals(101, hub.getIntExtra("key", -1));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, hub).setup().get();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void installedNavigationAppIsOfferedAndApplied() {
        // With com.waze launchable, preset radioButton11 shows the package in textViewApp, ticks
        // checkBoxApp and stores it as startupPkg.
        install("com.waze");
        GuidanceActivity act = applyPreset(R.id.radioButton11);
        assertEquals("com.waze", ((TextView) act.findViewById(R.id.textViewApp)).getText().toString());
        assertTrue(((CheckBox) act.findViewById(R.id.checkBoxApp)).isChecked());
        assertEquals("com.waze", prefs.getString("startupPkg", null));
    }

    @Test
    public void missingNavigationAppOffersStorePage() {
        GuidanceActivity act = Robolectric.buildActivity(GuidanceActivity.class).setup().get();
        CheckBox box = act.findViewById(R.id.checkBoxApp);
        // With no navigation app installed, textViewApp is empty and a click leaves the box
        // unticked. The click shows a dialog whose positive button opens the com.waze store page.
        assertEquals("", ((TextView) act.findViewById(R.id.textViewApp)).getText().toString());
        box.performClick();
        assertFalse(box.isChecked());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent store = shadowOf(act).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.waze", store.getDataString());
    }
}
