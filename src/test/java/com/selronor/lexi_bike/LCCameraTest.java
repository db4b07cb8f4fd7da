/*
 * Robolectric tests that start LCCameraActivity with no extras and check how its controls read and
 * write the "SLexiPrefsFile" preferences. Each test seeds values, builds the activity with
 * start(), drives its views with clicks or setText, then reads the same preferences back, so the
 * keys used here must match the ones the activity uses. The tests cover the feature radio buttons
 * with and without the camera viewer package present, the multi-window switch that enables four
 * fields, and the rules the number fields apply to typed text.
 */
package com.selronor.lexi_bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** LCCameraActivity started with no extras: the camera feature choice, the multi-window switch, the number fields. */
@RunWith(RobolectricTestRunner.class)
public class LCCameraTest {
    /**
     * Opened on the same application the activity runs in, so values committed here before start()
     * are what the activity reads. Robolectric gives each test a fresh application, so every test
     * begins with empty preferences.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);

    /**
     * setup() takes the activity through create, start, resume and visible, so views exist and
     * their listeners are attached before a test clicks or types.
     */
    private LCCameraActivity start() {
        return Robolectric.buildActivity(LCCameraActivity.class).setup().get();
    }

    @Test
    public void featureRadiosStoreChoice() {
        // The camera viewer package is registered first. Without it the activity resets the stored
        // choice, as missingCameraAppResetsChoice shows.
        GuidanceTest.install("com.selronor.usbcameraviewer");
        // A stored 2 must come back as radioButtonYes2 checked.
        prefs.edit().putInt("cameraAppFeatures", 2).commit();
        LCCameraActivity act = start();
        assertTrue(((RadioButton) act.findViewById(R.id.radioButtonYes2)).isChecked());
        // Each click writes its value at once: Yes stores 1 and No stores 0, with no separate save
        // step.
        act.findViewById(R.id.radioButtonYes).performClick();
        assertEquals(1, prefs.getInt("cameraAppFeatures", -1));
        act.findViewById(R.id.radioButtonNo).performClick();
        assertEquals(0, prefs.getInt("cameraAppFeatures", -1));
    }

    @Test
    public void missingCameraAppResetsChoice() {
        // The same stored 2, but no camera viewer package is installed: the activity shows
        // help_text_65, checks No and writes 0 back.
        prefs.edit().putInt("cameraAppFeatures", 2).commit();
        LCCameraActivity act = start();
        assertEquals(act.getString(R.string.help_text_65), ShadowToast.getTextOfLatestToast());
        assertTrue(((RadioButton) act.findViewById(R.id.radioButtonNo)).isChecked());
        assertEquals(0, prefs.getInt("cameraAppFeatures", -1));
    }

    @Test
    public void multiWindowSwitchEnablesItsFields() {
        LCCameraActivity act = start();
        // With onCameraMultiWindow unset (false), all four third-window fields start disabled.
        int[] fields = { R.id.editTextThirdWindow1, R.id.editTextThirdWindow2, R.id.editTextThirdWindow3, R.id.editTextThirdWindow4 };
        for (int id : fields) assertFalse(act.findViewById(id).isEnabled());
        // One click turns the switch on, stores true and enables all four fields.
        act.findViewById(R.id.switchSetMultiWindow).performClick();
        assertTrue(prefs.getBoolean("onCameraMultiWindow", false));
        for (int id : fields) assertTrue(act.findViewById(id).isEnabled());
    }

    @Test
    public void numberFieldsKeepTheirRules() {
        // Negative values stored while the window's Y, width and height were signed fields.
        prefs.edit().putInt("yThirdWindow", -5).putInt("wThirdWindow", -5).putInt("hThirdWindow", -5).commit();
        // Started after the three negative legacy values have been committed, so the fields load
        // them.
        LCCameraActivity act = start();
        EditText width = act.findViewById(R.id.editTextNumberWidth);
        // "640" is accepted and stored at once as the int 640.
        width.setText("640");
        assertEquals(640, prefs.getInt("onCameraWidth", -1));
        // Neither "7" nor "-5" replaces the stored 640, so this field keeps a one-digit value and
        // a negative value out of preferences.
        width.setText("7");
        width.setText("-5");
        assertEquals(640, prefs.getInt("onCameraWidth", -1));
        EditText thirdX = act.findViewById(R.id.editTextThirdWindow1);
        // The X field is signed: a lone "-" typed on the way to a negative number must not break
        // it, and "-20" is then stored as -20.
        thirdX.setText("-");
        thirdX.setText("-20");
        assertEquals(-20, prefs.getInt("xThirdWindow", 0));
        String[] keys = { "yThirdWindow", "wThirdWindow", "hThirdWindow" };
        int[] fields = { R.id.editTextThirdWindow2, R.id.editTextThirdWindow3, R.id.editTextThirdWindow4 };
        for (int i = 0; i < fields.length; i++) {
            EditText field = act.findViewById(fields[i]);
            // The loaded text is edited in place, not replaced through setText. The legacy -5 must
            // still be stored after that edit.
            field.getText().delete(1, 2);
            assertEquals(-5, prefs.getInt(keys[i], 0));
            // Eleven digits would exceed the int maximum of 2,147,483,647. The stored value is
            // only the first nine digits, 123456789.
            field.setText("12345678901");
            assertEquals(123456789, prefs.getInt(keys[i], 0));
        }
    }
}
