/*
 * Robolectric tests that launch SDialog with a "type" and a "msg" extra and check what each type
 * does: a message that is shown, spoken, stored and toasted; a clipboard text that is stored and
 * broadcast; an accessibility-permission dialog with two exits; and a reward button. Every test
 * reads the same "SLexiPrefsFile" preferences and inspects broadcasts recorded on the shadow
 * application. SService's static speech engine, ready flag and pending-speech list are cleared
 * before and after each test, so speech state from one test cannot reach the next.
 */
package com.selronor.lexi_bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** SDialog: the message, clipboard and permission flows, and the reward button. */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
    /**
     * Set only by the message test. The reset hook destroys it before it clears the statics.
     */
    private ServiceController<SService> service;

    /** SService keeps its speech engine in static fields: each test starts with none. */
    @Before
    @After
    public void resetSpeech() {
        if (service != null) service.destroy();
        // With no engine and the ready flag false, any speech in the next test runs against an
        // engine created in that test.
        ReflectionHelpers.setStaticField(SService.class, "mTTS", null);
        ReflectionHelpers.setStaticField(SService.class, "mTTSReady", false);
        ((List<?>) ReflectionHelpers.getStaticField(SService.class, "mPendingSpeech")).clear();
    }

    /**
     * Builds SDialog through create, start and resume with the given extras. The permission and
     * reward tests pass a null msg.
     */
    private static SDialog open(String type, String msg) {
        Intent intent = new Intent().putExtra("type", type).putExtra("msg", msg);
        return Robolectric.buildActivity(SDialog.class, intent).setup().get();
    }

    /**
     * Keeps, in send order, every broadcast so far whose "type" extra equals type. Intents without
     * that extra are skipped because equals(null) is false.
     */
    private List<Intent> broadcastsOf(String type) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (type.equals(i.getStringExtra("type"))) found.add(i);
        }
        return found;
    }

    @Test
    public void messageIsShownSpokenAndCautioned() {
        service = Robolectric.buildService(SService.class).create();
        SDialog dialog = open("message", "Bike left behind");
        // Runs 100 ms of main-looper time so that work SDialog posts with a delay has run before
        // the text view and speech are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Bike left behind", ((TextView) dialog.findViewById(R.id.textView31)).getText().toString());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never calls onInit by itself. Firing SUCCESS by hand lets the speech
        // go ahead, so the spoken text can only be checked after this call.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Bike left behind", shadowOf(tts).getLastSpokenText());
        assertEquals("Bike left behind", prefs.getString("airMessage", null));
        // The toast is the lost_text_2 string, a newline, then the message.
        assertEquals(app.getString(R.string.lost_text_2) + "\nBike left behind", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clipboardIsStoredAndSentToSpeak() {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "copied words"));
        SDialog dialog = open("clipboard", "Reading the clipboard");
        // 700 ms of looper time passes before the stored clip and the broadcast are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals("copied words", prefs.getString("textPrimaryClip", null));
        List<Intent> sent = broadcastsOf("onSMA");
        // Exactly one "onSMA" broadcast is expected. It uses the KEY1_CLICK action and carries the
        // clipboard text, not the dialog's own msg, as "msg".
        assertEquals(1, sent.size());
        assertEquals("com.selronor.lexi_bike.action.KEY1_CLICK", sent.get(0).getAction());
        assertEquals("copied words", sent.get(0).getStringExtra("msg"));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void permissionDialogOpensSettingsOrContinues() {
        SDialog dialog = open("checkpermission", null);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_text23), shadowOf(shown).getMessage().toString());

        // The positive button shows the accessibility_description toast, starts the accessibility
        // settings screen and shows the dialog again.
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.accessibility_description), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(dialog).getNextStartedActivity().getAction());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // The reference check proves the dialog was rebuilt as a new instance rather than left
        // open.
        assertTrue(again != shown && again.isShowing());

        // The negative button on that second dialog sends one "onAction1Finished" broadcast and
        // finishes SDialog.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, broadcastsOf("onAction1Finished").size());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void rewardButtonGrantsRewardDays() {
        // Seeds an action count of 411 and 5 reward days. With these values the test expects the
        // reward button to be visible.
        prefs.edit().putLong("totalActionCount", 411).putInt("rewardDays", 5).commit();
        SDialog dialog = open("showAd3", null);
        shadowOf(Looper.getMainLooper()).idle();
        View reward = dialog.findViewById(R.id.buttonAds);
        assertEquals(View.VISIBLE, reward.getVisibility());
        // The time is taken before the click. rewardTime must be that time plus 5 days
        // (432,000,000 ms), within a tolerance of 60,000 ms.
        long before = System.currentTimeMillis();
        reward.performClick();
        assertEquals(before + TimeUnit.DAYS.toMillis(5), prefs.getLong("rewardTime", 0), 60000);
    }
}
