/*
 * Checks the background behaviour that screens and system events reach: SService's overlay window,
 * NFC scans, SDialog actions, a market download, GPS flags and values, the front-camera popup and
 * screen broadcasts. Tests set shared preferences and static fields, then check preferences, the
 * overlay found in the shadow window manager, or the activities started. startService() reuses one
 * SService per test, and tearDown destroys it and resets the statics so no test sees another's
 * state.
 */
package com.selronor.lexi_bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The background part (SService, SBroadReceiver, SAirFront) as the screens reach it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(SUtil.PREFS_NAME, Context.MODE_PRIVATE);
    private ServiceController<SService> service;

    @After
    public void tearDown() {
        // These statics are changed by tests here, directly or through the code under test, and
        // would otherwise carry into the next test.
        if (service != null) service.destroy();
        SAirView.SetVerticalMode(false);
        SService.AirCameraTurnOff();
        SBroadReceiver.SetFlagScreen(true);
        SGps._onGPS = false;
        SGps._countGPSFix = 0;
        SGps.locationGPS = null;
        SGps.prevLocation = null;
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void waitFor(BooleanSupplier done, long idleMs) throws InterruptedException {
        // Polls up to 250 times with 20 ms of real sleep each (about 5 s) for work on other
        // threads, advancing the looper by idleMs each time; it does not fail by itself, so the
        // caller's assertion reports a timeout.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(idleMs);
        }
    }

    private void startService() {
        // Overlays are allowed here, so a test can first start the service without this and then
        // with it; the service is created once, and later calls only deliver another start command
        // to the same instance.
        ShadowSettings.setCanDrawOverlays(true);
        if (service == null) service = Robolectric.buildService(SService.class).create();
        service.startCommand(0, 1);
    }

    /** The overlay window SService shows, or null. */
    private LinearLayout overlay() {
        for (View v : ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // Only the view whose window type is TYPE_APPLICATION_OVERLAY counts; null means no
            // overlay is shown.
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) return (LinearLayout) v;
        }
        return null;
    }

    private void startSDialog(String type) {
        Robolectric.buildActivity(SDialog.class, new Intent(app, SDialog.class).putExtra("type", type)).setup();
        idle(1000);
    }

    @Test
    public void wakeupCountsOneAction() {
        startSDialog("wakeup");
        assertEquals(1, prefs.getLong("totalActionCount", 0));
    }

    @Test
    public void nfcTagStartsThenStopsRide() {
        prefs.edit().putBoolean("startNFC", true).putString("bikeTagId", "0x04a1").commit();
        startService(); // as the hub starts it: each report is still taken once
        ActivityController<SNfcActivity> nfc = Robolectric.buildActivity(SNfcActivity.class).setup();
        // The first scan delivered to SNfcActivity is expected to start the ride and count one
        // action, and the second to end it.
        Tag tag = Tag.createMockTag(new byte[] { 0x04, (byte) 0xA1 }, new int[0], new Bundle[0], 0);
        Intent scanned = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        nfc.newIntent(scanned);
        idle(0);
        assertTrue(prefs.getBoolean("biked", false) && prefs.getBoolean("connected", false));
        assertEquals(1, prefs.getLong("totalActionCount", 0));
        nfc.newIntent(scanned);
        idle(0);
        assertFalse(prefs.getBoolean("biked", true) || prefs.getBoolean("connected", true));
    }

    @Test
    public void exitButtonEndsRideAndClosesScreens() {
        prefs.edit().putBoolean("onExitButton", true).putBoolean("biked", true).putBoolean("connected", true).commit();
        AirMenuActivity menu = Robolectric.buildActivity(AirMenuActivity.class).setup().get();
        startService();
        overlay().findViewById(R.id.buttonMain).performClick();
        idle(0);
        assertFalse(prefs.getBoolean("biked", true) || prefs.getBoolean("connected", true));
        // The exit button is expected to end the ride, finish open screens such as the menu and
        // remove the overlay.
        assertTrue(menu.isFinishing());
        assertNull(overlay());
    }

    @Test
    public void multiChooserLaunchesPickedAppOnce() throws Exception {
        ComponentName main = new ComponentName("com.example.reader", "com.example.reader.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // An app no longer installed comes first; a previous choice sets the timeout going.
        prefs.edit().putInt("appList_size", 2).putString("appList_0", "com.example.gone").putString("appList_1", main.getPackageName())
                .putString("lastPkgMulti", main.getPackageName()).commit();
        startSDialog("multi");
        // Item 0 is expected to be the installed reader app, so the uninstalled package is not
        // offered first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle(0);
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        // Five seconds of looper time pass with no second start, so the timeout set by the
        // previous choice does not launch the app again.
        idle(5000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void airMenuReopensVerticalAfterSwitch() {
        prefs.edit().putBoolean("onAirMenu", true).putInt("onAirMenuType", 1).commit();
        // Started before overlays are allowed and kept in service, so the later startService()
        // calls reuse this instance.
        service = Robolectric.buildService(SService.class).create().startCommand(0, 1);
        assertNull(overlay()); // overlays not allowed yet
        startService();
        assertEquals(LinearLayout.HORIZONTAL, overlay().getOrientation());
        AirMenuActivity menu = Robolectric.buildActivity(AirMenuActivity.class).setup().get();
        // Switching to vertical closes the overlay; the next start command reopens it in vertical
        // orientation.
        menu.findViewById(R.id.switchAirMenu10).performClick();
        assertNull(overlay());
        startService();
        assertEquals(LinearLayout.VERTICAL, overlay().getOrientation());
    }

    @Test
    public void windowFollowsSettingsOnEachStart() {
        prefs.edit().putBoolean("onAirMenu", true).commit();
        // Each start command reapplies the settings: on shows textSub1, off removes the window,
        // and the exit button alone shows buttonMain without textSub1.
        startService();
        assertNotNull(overlay().findViewById(R.id.textSub1));
        prefs.edit().putBoolean("onAirMenu", false).commit();
        startService();
        assertNull(overlay());
        prefs.edit().putBoolean("onExitButton", true).commit();
        startService();
        assertNull(overlay().findViewById(R.id.textSub1));
        assertNotNull(overlay().findViewById(R.id.buttonMain));
    }

    @Test
    public void marketActionKeepsFilesWhileOn() throws Exception {
        // A loopback HTTP server on a free port (port 0) answers /a with the 7 bytes of "Uri x.y",
        // the content length given up front.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a", exchange -> {
            exchange.sendResponseHeaders(200, 7);
            exchange.getResponseBody().write("Uri x.y".getBytes());
            exchange.close();
        });
        server.start();
        try {
            prefs.edit().putBoolean("readyMarketAction1", true).putString("download2MarketAction1", "text")
                    .putString("download1MarketAction1", "http://127.0.0.1:" + server.getAddress().getPort() + "/a").commit();
            startService();
            View toggle = Robolectric.buildActivity(MarketActivity.class).setup().get().findViewById(R.id.switchMarketItem2);
            toggle.performClick();
            // Polled in real time until file index 2 exists; files 0 and 1 are then expected to
            // hold the downloaded body and the given text.
            waitFor(() -> SService.MarketActionFile(app, 1, 2).exists(), 0);
            assertEquals("Uri x.y", Files.readString(SService.MarketActionFile(app, 1, 0).toPath()));
            assertEquals("text", Files.readString(SService.MarketActionFile(app, 1, 1).toPath()));
            // Turning the item off again is expected to delete all three files at once, with no
            // waiting.
            toggle.performClick();
            for (int i = 0; i < 3; i++) assertFalse(SService.MarketActionFile(app, 1, i).exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tunnelFlagFollowsGps() throws Exception {
        prefs.edit().putBoolean("connected", true).putBoolean("autoBrightness", true).commit();
        SGps.locationGPS = new Location("gps");
        // A last fix two minutes old with GPS marked on; the satellite-status event is expected to
        // set inTunnel, with each poll also advancing the looper a minute.
        SGps.locationGPS.setTime(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(2));
        SGps._onGPS = true;
        SGps._processGPS(GpsStatus.GPS_EVENT_SATELLITE_STATUS, app, 0);
        waitFor(() -> prefs.getBoolean("inTunnel", false), TimeUnit.MINUTES.toMillis(1));
        assertTrue(prefs.getBoolean("inTunnel", false));
        SGps._processGPS(GpsStatus.GPS_EVENT_FIRST_FIX, app, -1);
        waitFor(() -> !prefs.getBoolean("inTunnel", true), 0);
        assertFalse(prefs.getBoolean("inTunnel", true));
    }

    @Test
    public void gpsSpeedAndDistanceInMetricUnits() {
        SGps gps = new SGps(app, 1000);
        Location from = new Location("gps"), to = new Location("gps");
        // From (0, 0) at time 0 to 0.0009 degrees north at 10 000 ms: about 0.0009 × 111.19 km ≈
        // 100 m in 10 s, which is 10 m/s or 36 km/h.
        to.setLatitude(0.0009);
        to.setTime(10000);
        SGps.prevLocation = null;
        gps.onLocationChanged(from);
        gps.onLocationChanged(to);
        // Then one degree of arc on a sphere of radius 6371 km is 6371 × π / 180 ≈ 111.19 km; the
        // StringBuilder gives an equal but distinct String, so that result holds only if the unit
        // is matched by content.
        assertEquals(36, SGps.GetSpeed(), 1);
        // a unit read at run time, as from the settings
        assertEquals(111.19, SGps.Distance(0, 0, 1, 0, new StringBuilder("kilometer").toString()), 0.01);
        gps.stopUsingGPS();
    }

    /** The screen that SDialog's airfrontshow opens, or null. */
    private Intent showFrontCamera() {
        // Cleared first, so the intent returned is only what this airfrontshow started.
        shadowOf(app).clearNextStartedActivities();
        startSDialog("airfrontshow");
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void popupCameraOpensOnceUntilClosed() {
        Intent popup = showFrontCamera();
        assertEquals(AirCameraActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("popupCamera", popup.getStringExtra("type"));
        assertNull(showFrontCamera());
        Robolectric.buildActivity(AirCameraActivity.class, popup).setup().get().findViewById(R.id.buttonOnlyTake).performClick();
        popup = showFrontCamera();
        // Closed by the close broadcast instead, it can show again once gone.
        ActivityController<AirCameraActivity> shown = Robolectric.buildActivity(AirCameraActivity.class, popup).setup();
        app.sendBroadcast(new Intent(SUtil.ACTION_POPUPCAMERA_CLOSE));
        idle(0);
        assertTrue(shown.get().isFinishing());
        // The activity is destroyed before the next try, as only a popup that is gone is expected
        // to show again.
        shown.destroy();
        assertEquals(popup.getComponent(), showFrontCamera().getComponent());
    }

    @Test
    public void screenFlagFollowsScreenState() {
        startService();
        String[] actions = { Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT, Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON };
        for (int i = 0; i < actions.length; i++) {
            app.sendBroadcast(new Intent(actions[i]));
            idle(0);
            // Odd indices are USER_PRESENT and SCREEN_ON, so the flag is expected to be false
            // after each SCREEN_OFF and true after the other two; the action name is the failure
            // message.
            assertEquals(actions[i], i % 2 == 1, SBroadReceiver.FlagScreen());
        }
    }

    @Test
    public void paidMenuTrialStartsOnce() throws Exception {
        // With airMenuUser set, the paid type 3 starts no trial, so no finish time is stored.
        prefs.edit().putBoolean("onAirMenu", true).putInt("onAirMenuType", 3).putBoolean("airMenuUser", true).commit();
        startService();
        assertFalse(prefs.contains("finishAirMenuTime"));
        SService.AirMenuTurnOff();
        prefs.edit().putBoolean("airMenuUser", false).commit();
        // Without airMenuUser the first start stores now plus 14 days; the bounds taken before and
        // after the start allow for the clock moving during the call.
        long days = TimeUnit.DAYS.toMillis(14), before = System.currentTimeMillis();
        startService();
        long end = prefs.getLong("finishAirMenuTime", 0);
        assertTrue(end >= before + days && end <= System.currentTimeMillis() + days);
        SService.AirMenuTurnOff();
        // The 10 ms sleep makes a recomputed end time differ, so an equal value shows that the
        // trial is not restarted.
        Thread.sleep(10);
        startService();
        assertEquals(end, prefs.getLong("finishAirMenuTime", 0));
    }
}
