/*
 * Robolectric tests for the start sequence. runChain() builds IntroActivity, answers the
 * media-images request (1001) with a grant, checks that the location request (1002) follows, and
 * answers it with the given result. nextScreen() then returns the last explicit activity started.
 * A grant leads to HelpActivity on a first run, or to MainActivity once the "help" popup flag is
 * off; a denial starts no screen. Two tests pre-grant permissions to show that the chain moves
 * past a permission it already holds.
 */
package com.selronor.lexi_bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The start: IntroActivity's permission chain, then help on a first run or the hub. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Single-element result arrays, matching the one permission delivered per request.
     */
    private static final int[] GRANTED = { PackageManager.PERMISSION_GRANTED };
    private static final int[] DENIED = { PackageManager.PERMISSION_DENIED };

    /**
     * The permission is granted on the application as well as reported in the result, so later
     * permission checks in the activity see it held.
     */
    private Intent runChain(int[] locationAnswer) {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(intro);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        intro.onRequestPermissionsResult(1001, new String[] { Manifest.permission.READ_MEDIA_IMAGES }, GRANTED);
        // The location request, code 1002, must follow a granted 1001.
        assertEquals(1002, shadow.getLastRequestedPermission().requestCode);
        intro.onRequestPermissionsResult(1002, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, locationAnswer);
        return nextScreen(shadow);
    }

    /**
     * 600 ms of idling lets delayed starts happen. Every started intent is drained, and only the
     * last one naming a component is kept. Null means no screen was started.
     */
    private static Intent nextScreen(ShadowActivity shadow) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent screen = null;
        for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null) screen = started;
        }
        return screen;
    }

    @Test
    public void firstRunReachesHelp() {
        // With fresh preferences the help popup flag is unset, so the chain ends at HelpActivity.
        assertEquals(HelpActivity.class.getName(), runChain(GRANTED).getComponent().getClassName());
    }

    @Test
    public void popupOffReachesHub() {
        // With popup false in the "help" file, the chain goes to the hub instead.
        RuntimeEnvironment.getApplication().getSharedPreferences("help", Context.MODE_PRIVATE)
                .edit().putBoolean("popup", false).commit();
        assertEquals(MainActivity.class.getName(), runChain(GRANTED).getComponent().getClassName());
    }

    @Test
    public void locationAlreadyHeldDoesNotStopChain() {
        Application app = RuntimeEnvironment.getApplication();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Location is already held, so no 1002 result is delivered. The chain must still reach
        // HelpActivity.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_FINE_LOCATION);
        intro.onRequestPermissionsResult(1001, new String[] { Manifest.permission.READ_MEDIA_IMAGES }, GRANTED);
        assertEquals(HelpActivity.class.getName(), nextScreen(shadowOf(intro)).getComponent().getClassName());
    }

    @Test
    public void bluetoothAlreadyHeldDoesNotStopChain() {
        // BUILD_TO is static, so the finally block restores "bike" even when an assertion fails,
        // keeping other tests unaffected.
        MainActivity.BUILD_TO = "pro";
        try {
            // The pro build's Bluetooth and notification permissions are already held, and the
            // chain must not stop on them.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
            assertEquals(HelpActivity.class.getName(), runChain(GRANTED).getComponent().getClassName());
        } finally {
            MainActivity.BUILD_TO = "bike";
        }
    }

    @Test
    public void deniedPermissionStopsChain() {
        // A denied location request leaves no started screen, so nextScreen returns null.
        assertNull(runChain(DENIED));
    }
}
