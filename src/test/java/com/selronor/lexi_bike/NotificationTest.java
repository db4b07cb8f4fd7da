/*
 * Robolectric tests for SNotificationListenerService that decide which posted notifications reach
 * speech. post() builds a notification and hands it straight to onNotificationPosted. spoken()
 * finds the latest TextToSpeech engine, reports successful initialisation and returns everything
 * it has spoken. The preferences onSpeakNotification and connected gate speech, and the app, text
 * and system filters narrow it further. Because SService keeps its engine and its pending queue in
 * static fields, resetSpeech clears them around every test.
 */
package com.selronor.lexi_bike;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.text.SpannableString;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** SNotificationListenerService: which posted notifications are read aloud. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
    /**
     * Created once per test and used only through direct calls to onNotificationPosted.
     */
    private final SNotificationListenerService listener =
            Robolectric.buildService(SNotificationListenerService.class).create().get();

    /** SService keeps its speech engine in static fields: each test starts with none. */
    @Before
    @After
    public void resetSpeech() {
        // Static fields outlive Robolectric's per-test application, so this runs after each test
        // as well as before. That keeps an engine from one test out of the next. The pending list
        // is cleared through the existing object instead of being replaced.
        ReflectionHelpers.setStaticField(SService.class, "mTTS", null);
        ReflectionHelpers.setStaticField(SService.class, "mTTSReady", false);
        ((List<?>) ReflectionHelpers.getStaticField(SService.class, "mPendingSpeech")).clear();
    }

    /**
     * Every notification uses channel "chat" and id 1, so repeated posts differ only in package,
     * title, text and sub text.
     */
    private void post(String pkg, CharSequence title, CharSequence text, String sub) {
        Notification n = new Notification.Builder(app, "chat")
                .setContentTitle(title).setContentText(text).setSubText(sub).build();
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n,
                Process.myUserHandle(), null, 0));
    }

    /**
     * No engine means nothing was ever queued. Firing onInit with SUCCESS on every call releases
     * any text queued since the last call; the returned list holds everything this engine has
     * spoken.
     */
    private List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts == null) return Collections.emptyList();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getSpokenTextList();
    }

    @Test
    public void notificationIsSpokenWhileRiding() {
        // Speaking is enabled, but connected is still false, so the first post is not spoken.
        prefs.edit().putBoolean("onSpeakNotification", true).commit();
        post("com.chat", "Ann", "See you", null);
        assertEquals(0, spoken().size());

        prefs.edit().putBoolean("connected", true).commit();
        post("com.chat", "Ann", "See you", null);
        // What is spoken is the title, a run of spaces, then the text.
        assertEquals(Arrays.asList("Ann      See you"), spoken());

        // a styled title is read, and a title alone is not read again
        post("com.chat", new SpannableString("Bob"), null, null);
        post("com.chat", new SpannableString("Bob"), null, null);
        // Both entries appear in the latest engine's list, so the one engine is kept across posts
        // while it is set.
        assertEquals(Arrays.asList("Ann      See you", "Bob      "), spoken());

        // a styled text that repeats the title is dropped
        post("com.chat", "Cy", new SpannableString("Cy"), null);
        // Index 2 is the third utterance. Its text repeated the title and was dropped, leaving the
        // title and the spaces.
        assertEquals("Cy      ", spoken().get(2));
    }

    @Test
    public void filtersDecideWhatIsSpoken() {
        // Only com.chat, and only notifications that mention "ride", should pass.
        prefs.edit().putBoolean("onSpeakNotification", true).putBoolean("connected", true)
                .putBoolean("onSpeakSelectedNotificationApp", true).putString("notificationPkg", "com.chat")
                .putBoolean("onSpeakSelectedNotificationText", true).putString("notificationFilterText", "ride")
                .commit();
        // com.mail fails the app filter despite "Ride", and "Ann"/"hello" contains no "ride", so
        // nothing is spoken.
        post("com.mail", "Ride", "to work", null);
        post("com.chat", "Ann", "hello", null);
        assertEquals(0, spoken().size());

        // The sub text "RIDE home" satisfies the text filter regardless of case. The identical
        // second post is not spoken again.
        post("com.chat", "Ann", "hello", "RIDE home");
        post("com.chat", "Ann", "hello", "RIDE home");
        assertEquals(Arrays.asList("Ann      hello"), spoken());

        PackageInfo system = new PackageInfo();
        // The name begins with com.chat, and the count of 2 below shows it passes the app filter.
        // That leaves only the system flag to decide.
        system.packageName = "com.chat.system";
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(system);
        post("com.chat.system", "Bus", "ride soon", null);
        // The system package is skipped while onSpeakSystemNotification is off; once it is on, the
        // same post is spoken.
        assertEquals(1, spoken().size());
        prefs.edit().putBoolean("onSpeakSystemNotification", true).commit();
        post("com.chat.system", "Bus", "ride soon", null);
        assertEquals(2, spoken().size());
    }
}
