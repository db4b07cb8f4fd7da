/*
 * Robolectric tests for UpgradeActivity and the hand-off to MainActivity. Three parallel arrays
 * describe the six items: the switch at each index, the preference flag that marks the item owned,
 * and the product name sent to the hub. The tests check that owned items show checked and locked
 * while the others stay open. They check that a click sends a purchase or upgrade intent and
 * finishes the screen, and that the hub refuses an unpaid purchase without writing anything. The
 * last two tests cover the ads checkbox and the reward button.
 */
package com.selronor.lexi_bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** UpgradeActivity: owned and unowned items, buying through the hub, the ads choice. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * Index i in SWITCHES, FLAGS and ITEMS describes the same item, so the three arrays must keep
     * the same order and length.
     */
    private static final int[] SWITCHES = { R.id.switchPU, R.id.switchVP, R.id.switchSU, R.id.switchAB, R.id.switchLC, R.id.switchAM };
    private static final String[] FLAGS = { "premiumUpgrade", "personalizeVoice", "smartswitchUser", "autoBrightness", "lccameraUser", "airMenuUser" };
    /**
     * Index 0 is the premium upgrade. It carries no item name and is sent with type "upgrade"; the
     * other five are sent as "purchase".
     */
    private static final String[] ITEMS = { null, "personalize01", "smartswitch01", "autocontrol01", "camera01", "airmenu01" };

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);

    @Test
    public void ownedItemsAreLockedOthersOffered() {
        // Three of the six items are owned, so both branches of the loop below are checked.
        prefs.edit().putBoolean("premiumUpgrade", true).putBoolean("smartswitchUser", true)
                .putBoolean("lccameraUser", true).commit();
        UpgradeActivity act = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        for (int i = 0; i < SWITCHES.length; i++) {
            boolean owned = prefs.getBoolean(FLAGS[i], false);
            Switch s = act.findViewById(SWITCHES[i]);
            // The flag name is the assertion message, so a failure names the item. Owned means
            // checked, disabled and labelled help_text_86; not owned means unchecked, enabled and
            // labelled help_text_87.
            assertEquals(FLAGS[i], owned, s.isChecked());
            assertEquals(FLAGS[i], !owned, s.isEnabled());
            assertEquals(FLAGS[i], act.getString(owned ? R.string.help_text_86 : R.string.help_text_87), s.getText().toString());
        }
        // With these items owned, the upgrade button is disabled.
        assertFalse(act.findViewById(R.id.buttonUpgrade).isEnabled());
    }

    @Test
    public void buySwitchSendsProductToHubWhichAnswersUnpaid() {
        Intent sent = null;
        for (int i = 0; i < SWITCHES.length; i++) {
            // A new activity is needed on each pass because every click finishes the screen.
            UpgradeActivity act = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
            Switch s = act.findViewById(SWITCHES[i]);
            s.performClick();
            // The switch does not stay on: nothing is granted before payment.
            assertFalse(s.isChecked());
            // 500 ms covers the delayed start of the hub.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            sent = shadowOf(act).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), sent.getComponent().getClassName());
            assertEquals(i == 0 ? "upgrade" : "purchase", sent.getStringExtra("type"));
            assertEquals(ITEMS[i], sent.getStringExtra("itemName"));
            assertTrue(act.isFinishing());
        }
        // The last intent, for airmenu01, is replayed into MainActivity, which answers with
        // purchase_not_paid.
        Robolectric.buildActivity(MainActivity.class, sent).setup();
        assertEquals(app.getString(R.string.purchase_not_paid), ShadowToast.getTextOfLatestToast());
        // Neither the six clicks nor the hub wrote any preference, so no item was granted.
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void adsCheckboxStoresChoiceAndHidesAds() {
        UpgradeActivity act = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        CheckBox box = act.findViewById(R.id.checkBox1);
        // The box starts checked while popupAds is unset.
        assertTrue(box.isChecked());
        // Unchecking stores popupAds false. After idling, the four ad views and the ads button are
        // invisible.
        box.performClick();
        assertFalse(prefs.getBoolean("popupAds", true));
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[] { R.id.adView, R.id.adView2, R.id.adView3, R.id.adView4, R.id.buttonAds }) {
            assertEquals(View.INVISIBLE, act.findViewById(id).getVisibility());
        }
    }

    @Test
    public void rewardButtonGrantsRewardDays() {
        prefs.edit().putInt("rewardDays", 5).commit();
        UpgradeActivity act = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        // Work posted during setup runs before the button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        long before = System.currentTimeMillis();
        act.findViewById(R.id.buttonAds).performClick();
        // The click stores a reward time five days after it happens. The extra minute in the range
        // below allows for time passing during the test.
        long granted = prefs.getLong("rewardTime", 0) - before;
        assertTrue(granted >= Duration.ofDays(5).toMillis() && granted < Duration.ofDays(5).plusMinutes(1).toMillis());
    }
}
