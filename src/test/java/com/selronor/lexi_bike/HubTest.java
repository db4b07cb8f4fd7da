/*
 * Robolectric tests for MainActivity, the hub. Every launch starts SService. Each hub button opens
 * its screen with no extras and finishes the hub, and "type" extras in the launch intent drive the
 * purchase, upgrade and guide hand-offs. Billing.store is a static that one test replaces with a
 * stub reporting every purchase as paid, and restoreStore puts a plain Billing back after each
 * test.
 */
package com.selronor.lexi_bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import store.Billing;

/** The hub: it opens each screen, starts the service and runs what the screens hand to it. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {
    @After
    public void restoreStore() {
        // Billing.store is static, so without this reset the paid stub would carry into later
        // tests.
        Billing.store = new Billing();
    }

    private static MainActivity hub(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Intent for MainActivity with the given "type" extra; callers add "itemName" or "key" as
     * needed.
     */
    private static Intent toHub(String type) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("type", type);
    }

    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(SUtil.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void opensEachScreenAndStartsService() {
        // buttons and screens are parallel arrays, so entry i of each must match.
        int[] buttons = { R.id.buttonGuidance, R.id.buttonAirMenu, R.id.buttonAirCamera, R.id.buttonLCCamera,
                R.id.buttonLive, R.id.buttonMarket, R.id.buttonUpgrade, R.id.buttonHelp, R.id.buttonNfc };
        Class<?>[] screens = { GuidanceActivity.class, AirMenuActivity.class, AirCameraActivity.class,
                LCCameraActivity.class, LiveActivity.class, MarketActivity.class, UpgradeActivity.class,
                HelpActivity.class, SNfcActivity.class };
        for (int i = 0; i < buttons.length; i++) {
            // A new hub is built for each button because every click finishes the hub. A null
            // intent is a plain launch.
            Activity hub = hub(null);
            // getNextStartedService removes the entry it returns, so each pass checks the service
            // start from its own launch.
            assertEquals(SService.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
            hub.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(hub).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertNull(started.getExtras());
            assertTrue(hub.isFinishing());
        }
    }

    @Test
    public void purchaseIsAnsweredUnpaid() {
        // With the default Billing, a camera01 purchase shows purchase_not_paid and leaves the
        // lccameraUser preference, the "[purchased]camera01" key and the static mLccameraUser all
        // unset.
        hub(toHub("purchase").putExtra("itemName", "camera01"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.purchase_not_paid), ShadowToast.getTextOfLatestToast());
        assertFalse(settings().getBoolean("lccameraUser", false));
        assertFalse(settings().contains("[purchased]camera01"));
        assertFalse(MainActivity.mLccameraUser);
    }

    @Test
    public void paidUpgradeTurnsOnPremium() {
        // A stub that reports any sku as paid.
        Billing.store = new Billing() {
            @Override
            public boolean purchase(Activity activity, String sku) {
                return true;
            }
        };
        hub(toHub("upgrade"));
        // A paid upgrade sets premiumUpgrade and "[purchased]premium01", and SUtil.Purchased then
        // reports premium01 as bought.
        assertTrue(settings().getBoolean("premiumUpgrade", false));
        assertTrue(settings().getBoolean("[purchased]premium01", false));
        assertTrue(SUtil.Purchased(RuntimeEnvironment.getApplication(), "premium01"));
    }

    @Test
    public void upgradeRequestsOpenUpgradeScreen() {
        // Three intents lead to UpgradeActivity: "upgrade2", and "guide" or "guide_bike" with key
        // 101. A "guide" intent with key 3 starts no activity.
        Intent[] requests = { toHub("upgrade2"), toHub("guide").putExtra("key", 101), toHub("guide_bike").putExtra("key", 101) };
        for (Intent request : requests) {
            Intent started = shadowOf(hub(request)).getNextStartedActivity();
            assertEquals(UpgradeActivity.class.getName(), started.getComponent().getClassName());
        }
        assertNull(shadowOf(hub(toHub("guide").putExtra("key", 3))).getNextStartedActivity());
    }
}
