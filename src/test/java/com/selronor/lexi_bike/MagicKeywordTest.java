/*
 * Robolectric tests for SUtil.ProcessMagicKeyword, which rewrites "bbb_" keywords using string
 * resources, preferences, the installed package and static fields. One test embeds keywords in
 * surrounding text delimited by "_in_" and "_out". The other passes a keyword as the whole input.
 * Each test seeds the preferences a keyword reads before calling process(), and compares against
 * the expected output.
 */
package com.selronor.lexi_bike;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SUtil.ProcessMagicKeyword: keywords inside a text, and keywords that are the whole text. */
@RunWith(RobolectricTestRunner.class)
public class MagicKeywordTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Every call goes through the application context, so resources and preferences come from the
     * app under test.
     */
    private String process(String text) {
        return SUtil.ProcessMagicKeyword(app, text);
    }

    @Test
    public void substitutesKeywordsInsideText() {
        // Seeds the values that the string and condition keywords look up by name.
        app.getSharedPreferences(SUtil.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("userName", "Ann").putBoolean("biked", true).commit();
        // bbb_rstring_in_<id>_out is replaced by the string resource with that numeric id, here
        // help_text_86, which reads "Purchased". The text on both sides is kept.
        assertEquals("Status: Purchased!", process("Status: bbb_rstring_in_" + R.string.help_text_86 + "_out!"));
        assertEquals("Hi Ann.", process("Hi bbb_string_in_userName_out."));
        // The literal "Time_out" before the keyword stays untouched; only the keyword that follows
        // it is replaced.
        assertEquals("Time_out, Ann", process("Time_out, bbb_string_in_userName_out"));
        assertEquals("Time_out: Purchased", process("Time_out: bbb_rstring_in_" + R.string.help_text_86 + "_out"));
        // The condition keyword becomes " ON " when the boolean is true. "parked" was never set,
        // so on the next line it gives " OFF ".
        assertEquals(" ON  now", process("bbb_condition_in_biked_out now"));
        assertEquals(" OFF ", process("bbb_condition_in_parked_out"));
        // An id of 1 names no resource, and the text comes back unchanged.
        assertEquals("Hi bbb_rstring_in_1_out", process("Hi bbb_rstring_in_1_out"));
    }

    @Test
    public void replacesWholeKeywords() {
        app.getSharedPreferences(SUtil.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("startupPkg", app.getPackageName())
                .putString("editInputText0", "typed").putLong("editInputTextTime", 5)
                .putString("touchInputText0", "touched").putLong("touchInputTextTime", 9).commit();
        // With startupPkg set to this app's package, bbb_p1 gives the app's name.
        assertEquals(app.getString(R.string.app_name), process("bbb_p1"));
        // The number after bbb_switch_on selects external_action_keyword_102 for 2.
        assertEquals(app.getString(R.string.external_action_keyword_102), process("bbb_switch_on 2"));
        // With the touch time at 9 and the edit time at 5, the result is the touched text, not the
        // typed one.
        assertEquals("touched", process("bbb_input_text"));
        assertEquals(app.getString(R.string.help_text_86), process("bbb_rstring " + R.string.help_text_86));
        // The part after "?" names a static field of the class before it. The keyword returns that
        // field's current value.
        assertEquals(MainActivity.BUILD_TO, process("bbb_member com.selronor.lexi_bike.MainActivity?BUILD_TO"));
        // Input with no keyword is returned as given.
        assertEquals("plain words", process("plain words"));
    }
}
