/*
 * Robolectric tests for SNfcActivity. scan() delivers a tag with chosen id bytes as a new
 * ACTION_TAG_DISCOVERED intent. reports() collects the broadcasts whose "type" extra is
 * "onAction4Finished". The tests set startNFC, bikeTagId and allNFCMode in the shared preferences,
 * then check which scans are broadcast and that lastTagId is written either way.
 */
package com.selronor.lexi_bike;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** SNfcActivity: the bike's tag is reported, every tag is remembered. */
@RunWith(RobolectricTestRunner.class)
public class NfcTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
    /**
     * Built once per test and already resumed, so each scan arrives as a new intent to a running
     * activity.
     */
    private final ActivityController<SNfcActivity> screen = Robolectric.buildActivity(SNfcActivity.class).setup();

    /**
     * The tag has only the given id and no technologies. The main looper is idled so work the
     * activity posts has run before the assertions.
     */
    private void scan(byte... id) {
        Tag tag = Tag.createMockTag(id, new int[0], new Bundle[0], 0L);
        screen.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric records every broadcast the app sent during the test, so the count grows by one
     * for each reported tag.
     */
    private List<Intent> reports() {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("onAction4Finished".equals(i.getStringExtra("type"))) found.add(i);
        }
        return found;
    }

    @Test
    public void bikeTagIsReported() {
        // NFC handling is on, and the bike's id is stored in the same form the activity derives
        // from the tag.
        prefs.edit().putBoolean("startNFC", true).putString("bikeTagId", "0x04a1ff").commit();
        // The bytes 04, a1 and ff become "0x04a1ff": a 0x prefix, then two lower-case hex digits
        // per byte.
        scan((byte) 0x04, (byte) 0xa1, (byte) 0xff);
        List<Intent> sent = reports();
        assertEquals(1, sent.size());
        assertEquals("0x04a1ff", sent.get(0).getStringExtra("tagId"));
        // Besides the broadcast, the tag is stored as lastTagId and biked is set.
        assertEquals("0x04a1ff", prefs.getString("lastTagId", null));
        assertEquals(true, prefs.getBoolean("biked", false));
    }

    @Test
    public void otherTagsAreOnlyRemembered() {
        // startNFC is unset, so even the bike's own tag produces no report.
        prefs.edit().putString("bikeTagId", "0x04a1ff").commit();
        scan((byte) 0x04, (byte) 0xa1, (byte) 0xff);
        assertEquals(0, reports().size());

        prefs.edit().putBoolean("startNFC", true).commit();
        // The bytes 10 and 02 give "0x1002". This id is stored but not reported, because it is not
        // the bike's tag.
        scan((byte) 0x10, (byte) 0x02);
        assertEquals(0, reports().size());
        assertEquals("0x1002", prefs.getString("lastTagId", null));

        // allNFCMode makes any tag reported. The total is 1 because the earlier scans produced
        // none.
        prefs.edit().putBoolean("allNFCMode", true).commit();
        scan((byte) 0x10, (byte) 0x02);
        assertEquals(1, reports().size());
    }
}
