/*
 * Robolectric tests that reach SAccessibilityService through the app's real callers: the guide's
 * apply button, SDialog's power-off countdown, and the air button overlay that SService opens.
 * Each test starts from a service that has been created and connected. tearDown destroys it, along
 * with any SService, and resets SAirView's static button tables so one test's overlay setup cannot
 * leak into the next. Helpers write the enabled-services setting, advance the main looper's fake
 * clock, and replay the sent accessibility events to the service.
 */
package com.selronor.lexi_bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** SAccessibilityService as the guide, the power-off countdown and the auto-scroll reach it. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(SUtil.PREFS_NAME, Context.MODE_PRIVATE);
    /**
     * JUnit makes a new instance for each test, so every test gets its own created service.
     */
    private final ServiceController<SAccessibilityService> accessibility = Robolectric.buildService(SAccessibilityService.class).create();
    /**
     * Set only by airButton; it stays null in tests that open no overlay.
     */
    private ServiceController<SService> service;

    /** The system connects the service once the user turns it on. */
    @Before
    public void connect() {
        // onServiceConnected is called by hand so that mService points at this instance, which
        // ScrollActiveWindow needs.
        accessibility.get().onServiceConnected();
    }

    @After
    public void tearDown() {
        // onDestroy clears mService only when it holds this instance.
        accessibility.destroy();
        if (service != null) service.destroy();
        // These static tables outlive the test, so they are reset here.
        ReflectionHelpers.setStaticField(SAirView.class, "airbutton_img2", null);
        ReflectionHelpers.setStaticField(SAirView.class, "airbutton_index", null);
    }

    private void idle(long ms) {
        // Runs every main-looper task due within ms of fake time. This advances the scroll ticks
        // and the countdown without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void enableService(String list) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, list);
    }

    @Test
    public void guideApplyWaitsForService() {
        GuidanceActivity guide = Robolectric.buildActivity(GuidanceActivity.class).setup().get();
        guide.findViewById(R.id.radioButton11).performClick();
        // With the service not yet enabled, apply asks for the permission instead of going on.
        guide.findViewById(R.id.buttonApply).performClick();
        ShadowAlertDialog asked = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(guide.getString(R.string.guidance_text_100), asked.getTitle().toString());
        assertEquals(guide.getString(R.string.dialog_text23), asked.getMessage().toString());
        // The full flattened form of this app's component, so the next apply finds the service
        // enabled.
        enableService("com.selronor.lexi_bike/com.selronor.lexi_bike.SAccessibilityService");
        guide.findViewById(R.id.buttonApply).performClick();
        // Now the preset's confirmation shows (GuidanceTest follows it to the stored settings).
        assertEquals(guide.getString(R.string.guidance_text_101), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void permissionCheckFindsThisServiceOnly() {
        // This app's short-form entry matches even though it comes after another package's entry.
        enableService("com.other/.SAccessibilityService:com.selronor.lexi_bike/.SAccessibilityService");
        assertTrue(SAccessibilityService.checkAccessibilityPermissions(app));
        // The same class name under another package is not a match.
        enableService("com.other/com.selronor.lexi_bike.SAccessibilityService");
        assertFalse(SAccessibilityService.checkAccessibilityPermissions(app));
    }

    /** Runs the countdown and hands every event the app sent to the service, as the system would. */
    private List<Integer> powerOffCountdown(boolean cancel, long age) {
        AccessibilityManager manager = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The manager only sends events while it reports accessibility as on, so the shadow is
        // switched on first.
        shadowOf(manager).setEnabled(true);
        // "time" dates the countdown's start age milliseconds in the past.
        Intent countdown = new Intent(app, SDialog.class).putExtra("type", "wakeup3").putExtra("time", System.currentTimeMillis() - age);
        Robolectric.buildActivity(SDialog.class, countdown).setup();
        if (cancel) ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Thirty seconds of fake time let any pending countdown step run.
        idle(30000);
        // Only the events the app actually sent are handed on, as the system would deliver them.
        for (AccessibilityEvent event : shadowOf(manager).getSentAccessibilityEvents()) accessibility.get().onAccessibilityEvent(event);
        return shadowOf(accessibility.get()).getGlobalActionsPerformed();
    }

    @Test
    public void countdownOpensPowerDialog() {
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG), powerOffCountdown(false, 0));
    }

    @Test
    public void cancelledOrStaleCountdownOpensNothing() {
        assertTrue(powerOffCountdown(true, 0).isEmpty());
        // A start time six minutes in the past gives no power dialog.
        assertTrue(powerOffCountdown(false, TimeUnit.MINUTES.toMillis(6)).isEmpty());
    }

    @Test
    public void otherAppsAnnouncementOpensNothing() {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        event.setPackageName("com.other");
        // The text matches exactly, so only the other package stops the action.
        event.getText().addAll(Arrays.asList("onChangeSystem", "offPower"));
        accessibility.get().onAccessibilityEvent(event);
        assertTrue(shadowOf(accessibility.get()).getGlobalActionsPerformed().isEmpty());
    }

    /** Opens the air button through SService with its sub buttons A, B, ... mapped to the given actions. */
    private View airButton(int... actions) {
        int[] icons = new int[actions.length];
        Arrays.fill(icons, R.drawable.auto);
        SAirView.SetAirbuttonList(icons);
        SAirView.SetAirbuttonIndex(actions);
        SharedPreferences.Editor editor = prefs.edit().putBoolean("onAirButton", true);
        // The first actions.length sub buttons get the indexes 0, 1, …, and the rest get -1. For
        // example, airButton(101, 105) gives A=0, B=1, and C to F each -1.
        for (int i = 0; i < 6; i++) editor.putInt("airbutton" + (char) ('A' + i), i < actions.length ? i : -1);
        editor.commit();
        // Without overlay permission, SService returns before opening any window.
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(SService.class).create().startCommand(0, 1);
        // The overlay is found as the added view that contains the first sub button.
        for (View v : ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v.findViewById(R.id.buttonSub1) != null) return v;
        }
        // null means SService opened no air button window.
        return null;
    }

    @Test
    public void scrollButtonsScrollActiveWindowUntilPressedAgain() {
        // The active window becomes a root with one scrollable child, so the breadth-first search
        // picks that list.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo list = AccessibilityNodeInfo.obtain();
        list.setScrollable(true);
        shadowOf(root).addChild(list);
        shadowOf(accessibility.get()).setRootInActiveWindow(root);
        // In the speed test, 101 sets speed 1 and 105 sets speed -1.
        View airButton = airButton(101, 105);
        airButton.findViewById(R.id.buttonSub1).performClick();
        // At speed 1 ticks come every 3000 ms, at 0, 3000, 6000 and 9000, so at least three
        // forward scrolls are expected.
        idle(10000);
        int forward = shadowOf(list).getPerformedActions().size();
        assertTrue(forward >= 3);
        assertEquals(Collections.nCopies(forward, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD), shadowOf(list).getPerformedActions());
        // Switching buttons restarts the loop backward, so the next action recorded follows the
        // forward ones.
        airButton.findViewById(R.id.buttonSub2).performClick();
        idle(10000);
        assertEquals(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, (int) shadowOf(list).getPerformedActions().get(forward));
        // A second press of the same button turns the scroll off. Within 3000 ms the pending tick
        // sees this and stops, so the count then stays fixed.
        airButton.findViewById(R.id.buttonSub2).performClick();
        idle(3000);
        int stopped = shadowOf(list).getPerformedActions().size();
        idle(10000);
        assertEquals(stopped, shadowOf(list).getPerformedActions().size());
    }

    @Test
    public void scrollButtonsSetSpeedAndStopOnSecondPress() {
        int[] ids = { R.id.buttonSub1, R.id.buttonSub2, R.id.buttonSub3, R.id.buttonSub4, R.id.buttonSub5 };
        // The speed stored for each of the five sub buttons, in order.
        int[] speeds = { 1, 2, 3, 4, -1 };
        View airButton = airButton(101, 102, 103, 104, 105);
        for (int i = 0; i < ids.length; i++) {
            airButton.findViewById(ids[i]).performClick();
            assertTrue(prefs.getBoolean("onAutoScroll", false));
            assertEquals(speeds[i], prefs.getInt("autoScrollSpeed", 0));
            // Pressing the same button again turns the auto-scroll off.
            airButton.findViewById(ids[i]).performClick();
            assertFalse(prefs.getBoolean("onAutoScroll", true));
        }
    }

    @Test
    public void smsButtonWithoutSmsAppOpensNothing() {
        View airButton = airButton(12);
        // Cleared first, so the assertion sees only an activity this click would start.
        shadowOf(app).clearNextStartedActivities();
        airButton.findViewById(R.id.buttonSub1).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void buttonListKeepsOneSlotPerEntry() {
        SAirView.SaveList(app, "url", new ArrayList<>(Arrays.asList("http://127.0.0.1/")));
        int slots = SAirView.GetAirbuttonList(app).length;
        // Reading the list twice gives the same length, so it does not grow with each read.
        assertEquals(slots, SAirView.GetAirbuttonList(app).length);
        // The saved url entry takes the last slot, with the url icon.
        assertEquals(R.drawable.url, SAirView.GetAirbutton(slots - 1));
    }
}
