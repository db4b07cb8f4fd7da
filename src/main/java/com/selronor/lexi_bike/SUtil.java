package com.selronor.lexi_bike;

import android.app.Activity;
import android.app.ActivityOptions;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SUtil
{
    /**
     * One entry of the touched-text history: the captured texts, a timestamp that AddTouchedText
     * compares against System.currentTimeMillis(), and a type that AddTouchedText always sets to
     * 0.
     */
    public static class TouchedTextData
    {
        public List<CharSequence> textList;
        public int type;
        public long time;

        TouchedTextData(List<CharSequence> text, long time, int type)
        {
            this.textList = text;
            this.type = type;
            this.time = time;
        }
    }

    /**
     * Holder that pairs a package name and keyword with an integer type and a TriggerData; the
     * constructor stores the references as given and copies nothing.
     */
    public static class AutoClickData
    {
        public String pkg;
        public String keyword;
        public int type;
        TriggerData trigger;

        AutoClickData(String pkg, String keyword, int type, TriggerData trigger)
        {
            this.pkg = pkg;
            this.keyword = keyword;
            this.type = type;
            this.trigger = trigger;
        }
    }

    /**
     * Holder for a name list kept as a single String together with an integer type; the
     * constructor stores both as given.
     */
    public static class TriggerData
    {
        public String nameList;
        public int type;

        TriggerData(String nameList, int type)
        {
            this.nameList = nameList;
            this.type = type;
        }
    }

    /**
     * Name of the private SharedPreferences file that nearly every method here reads or writes, so
     * keys written by one method are seen by the others.
     */
    public static final String PREFS_NAME = "SLexiPrefsFile";
    /**
     * Subdirectory under the app's external Downloads files directory, used by MakeNameList and
     * MakeLocationList to find the ".sgl" files.
     */
    public static final String PREFS_DIR = "Cubesugar";
    /**
     * Intent action strings are prefixed with the app's package so they stay apart from other
     * apps' actions.
     */
    public static final String ACTION_CUSTOM = "com.selronor.lexi_bike.action.CUSTOM";
    public static final String ACTION_LCCAMERA_EXIT = "com.selronor.lexi_bike.action.forceLCCameraExit";
    public static final String ACTION_POPUPCAMERA_CLOSE = "com.selronor.lexi_bike.action.popupcamera.close";
    /**
     * New entries are appended at the end, so index 0 is the oldest and size()-1 the newest; both
     * LastTouchedText overloads rely on this order. AddTouchedText trims the list and may replace
     * it entirely with a new empty list.
     */
    static  ArrayList<TouchedTextData> _touchedTextList = new ArrayList<TouchedTextData>();

    /**
     * Returns false when there is no manager or accessibility stays disabled. A disabled manager
     * gets one more check after a 500 ms sleep that blocks the calling thread; if it is still
     * disabled, the failure is written to lastException and lastExceptionTime before returning
     * false.
     */
    public static boolean EnablePost(Context context, AccessibilityManager accessibilityManager)
    {
        if (accessibilityManager == null) return false;

        if (accessibilityManager.isEnabled() == false)
        {
            SystemClock.sleep(500);
            if (accessibilityManager.isEnabled() == false)
            {
                SharedPreferences settings = context.getSharedPreferences(SUtil.PREFS_NAME, Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("lastException", "EnablePost == false");
                editor.putLong("lastExceptionTime", System.currentTimeMillis());
                // commit() writes synchronously, so the diagnostic is on disk before false is
                // returned, even if the process dies right after.
                editor.commit();
                return false;
            }
        }

        return true;
    }

    /**
     * Uses the same disabled-check and retry as EnablePost, then broadcasts a TYPE_ANNOUNCEMENT
     * accessibility event. The event text list carries pkg at index 0 and label at index 1, so a
     * receiver must read them in that order. Returns true once the event is sent; false for a null
     * context, a missing manager or accessibility still off after the retry.
     */
    public static boolean Post(Context context, String pkg, String label)
    {
        if (context == null) return false;

        AccessibilityManager accessibilityManager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager == null) return false;

        if (accessibilityManager.isEnabled() == false)
        {
            SystemClock.sleep(500);
            if (accessibilityManager.isEnabled() == false)
            {
                SharedPreferences settings = context.getSharedPreferences(SUtil.PREFS_NAME, Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // pkg and label are joined with no separator, so "a" plus "b" is recorded as
                // "...false, ab".
                editor.putString("lastException", "EnablePost == false, " + pkg + label);
                editor.putLong("lastExceptionTime", System.currentTimeMillis());
                editor.commit();
                return false;
            }
        }

        AccessibilityEvent event = AccessibilityEvent.obtain();
        event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        // The class name recorded is the runtime class of the passed context, not SUtil.
        event.setClassName(context.getClass().getName());
        event.setPackageName(context.getPackageName());
        event.getText().add(pkg);
        event.getText().add(label);
        accessibilityManager.sendAccessibilityEvent(event);

        return true;
    }

    /**
     * Resolves one keyword string to a value. The if-chain stops at the first branch that matches,
     * so order matters. Most branches need the whole text to equal a keyword or to start with
     * "keyword " followed by an argument. The condition_in, string_in and rstring_in forms replace
     * a token inside longer text. Unknown text and failed lookups come back unchanged. The result
     * can be null: GetAppNameFromPkgName returns null for a package that is not installed, and
     * Settings.Secure.getString can return null for a missing key.
     */
    public static String ProcessMagicKeyword(Context context, String text)
    {
        String value;
        SharedPreferences settings = context.getSharedPreferences(SUtil.PREFS_NAME, Activity.MODE_PRIVATE);

        if ("bbb_p1".equals(text))
        {
            // When startupPkg was never saved, the literal "empty" is looked up as a package name;
            // that lookup fails and the branch yields null, not "empty".
            value = settings.getString("startupPkg", "empty");
            value = GetAppNameFromPkgName(context, value);
        }
        else if ("bbb_p2".equals(text))
        {
            value = settings.getString("mediaPkg", "empty");
            value = GetAppNameFromPkgName(context, value);
        }
        else if ("bbb_p3".equals(text))
        {
            value = settings.getString("afterStartPkg", "empty");
            value = GetAppNameFromPkgName(context, value);
        }
        else if ("bbb_automation".equals(text))
        {
            // The fallback labels for the automation keywords come from string resources, so they
            // follow the device language.
            value = settings.getString("automationName", context.getString(R.string.external_action_keyword_100));
        }
        else if ("bbb_automation2".equals(text))
        {
            value = settings.getString("automationName2", context.getString(R.string.external_action_keyword_101));
        }
        else if (text.startsWith("bbb_switch_on "))
        {
            // 14 is the length of "bbb_switch_on ", so "bbb_switch_on 3" reads key
            // "switchTurnOn3"; the argument is used as raw text and is not parsed.
            String index = text.substring(14);
            value = settings.getString("switchTurnOn" + index, context.getString(R.string.external_action_keyword_102));
        }
        else if (text.startsWith("bbb_switch_off "))
        {
            // 15 is the length of "bbb_switch_off ", so "bbb_switch_off 3" reads "switchTurnOff3".
            String index = text.substring(15);
            value = settings.getString("switchTurnOff" + index, context.getString(R.string.external_action_keyword_103));
        }
        else if ("bbb_input_text".equals(text))
        {
            // Uses whichever of the edit or touch input text is set. When both are set, the one
            // with the newer timestamp wins. When neither is set, the keyword itself is returned.
            String value1 = settings.getString("editInputText0", "empty");
            String value2 = settings.getString("touchInputText0", "empty");

            if (value1.equals("empty") && value2.equals("empty"))
            {
                value = text;
            }
            else if (value1.equals("empty") == false)
            {
                if (value2.equals("empty") == false)
                {
                    long value1Time = settings.getLong("editInputTextTime", 0);
                    long value2Time = settings.getLong("touchInputTextTime", 0);

                    // The comparison is strict, so equal timestamps (including both missing, 0 and
                    // 0) choose the touch text.
                    if (value1Time > value2Time)
                        value = value1;
                    else
                        value = value2;
                }
                else
                    value = value1;
            }
            else
                value = value2;
        }
        else if ("bbb_edit_input_text0".equals(text))
        {
            // A stored value is returned at once; otherwise control falls through to the final
            // return with the keyword itself.
            value = settings.getString("editInputText0", "empty");
            if (value.equals("empty") == false)
            {
                return value;
            }
            value = text;
        }
        else if (text.startsWith("bbb_touch_input_text "))
        {
            // 21 is the length of "bbb_touch_input_text ". The argument is parsed as an int, so
            // "bbb_touch_input_text 02" reads key "touchInputText2". A non-numeric argument
            // returns the original text.
            String val = text.substring(21);
            int index = 0;
            try
            {
                index = Integer.parseInt(val);
            }
            catch(Exception e)
            {
                return text;
            }

            value = settings.getString("touchInputText" + index, "empty");
            if (value.equals("empty") == false)
            {
                return value;
            }
            value = text;
        }
        else if (text.startsWith("bbb_touch_input_last_text "))
        {
            // 26 is the length of "bbb_touch_input_last_text ". The index picks one element inside
            // the text list of a single history entry. It does not count back through the history.
            String val = text.substring(26);
            int index = 0;
            try
            {
                index = Integer.parseInt(val);

                // The literal 1 is an int, so this calls the int overload and takes the entry one
                // before the newest. With 4 entries it reads index 2. An argument of 5 on a
                // 3-element list fails the size check and returns the text.
                List<CharSequence> _lastTouched = LastTouchedText(context, 1);
                if (_lastTouched == null)
                {
                    return text;
                }

                if (_lastTouched.size() <= index)
                {
                    return text;
                }
                value = _lastTouched.get(index).toString();
            }
            catch(Exception e)
            {
                return text;
            }
        }
        else if ("bbb_cliboard_text".equals(text))
        {
            // Unlike the other preference lookups, the default here is "" rather than "empty", so
            // a missing clip gives an empty string, not the keyword.
            return settings.getString("textPrimaryClip", "");
        }
        else if (text.startsWith("bbb_condition_in_"))
        {
            // The condition name runs from offset 17 (the length of "bbb_condition_in_") to the
            // first "_out". "bbb_condition_in_wifi_out now" with boolean key wifi true becomes "
            // ON  now", and with wifi false or missing it becomes " OFF  now".
            int endPos = text.indexOf("_out");
            if (endPos != -1)
            {
                String conditionName = text.substring(17, endPos);
                if (conditionName == null || conditionName.length() <= 0)
                    return text;

                // A missing key reads as false, so an unknown condition name shows " OFF ".
                Boolean flag = settings.getBoolean(conditionName, false);
                if (flag)
                    return text.replace("bbb_condition_in_" + conditionName + "_out", " ON ");
                return text.replace("bbb_condition_in_" + conditionName + "_out", " OFF ");
            }
            return text;
        }
        else if (text.startsWith("bbb_member "))
        {
            // Argument format is "fully.qualified.Class?fieldName", split at the first '?'.
            // Field.get ignores its object argument for a static field, so the value read is the
            // class's static field.
            String key = text.substring(11);

            int pos = key.indexOf("?");

            if (pos != -1)
            {
                String className = key.substring(0, pos);
                String fieldName = key.substring(pos + 1);
                try
                {
                    final Class<?> clss = Class.forName(className);
                    // getDeclaredField finds only fields declared on that exact class, not
                    // inherited ones. A missing or inaccessible field is caught and the original
                    // text returned.
                    final Field field = clss.getDeclaredField(fieldName);
                    return (String) field.get(fieldName);
                } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e)
                {
                    e.printStackTrace();
                    return text;
                }
            }
            return text;
        }
        else if (text.startsWith("bbb_memberi "))
        {
            String key = text.substring(12);

            int pos = key.indexOf("?");

            if (pos != -1)
            {
                String className = key.substring(0, pos);
                String fieldName = key.substring(pos + 1);
                try
                {
                    final Class<?> clss = Class.forName(className);
                    final Field field = clss.getDeclaredField(fieldName);
                    // Same "Class?field" form as bbb_member, but the static field is read as an
                    // int and turned into decimal text.
                    return field.getInt(fieldName) + "";
                } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e)
                {
                    e.printStackTrace();
                    return text;
                }
            }
            return text;
        }
        else if (text.startsWith("bbb_memberb "))
        {
            String key = text.substring(12);

            int pos = key.indexOf("?");

            if (pos != -1)
            {
                String className = key.substring(0, pos);
                String fieldName = key.substring(pos + 1);
                try
                {
                    final Class<?> clss = Class.forName(className);
                    final Field field = clss.getDeclaredField(fieldName);

                    // Same "Class?field" form; the static boolean is rendered as "on" or "off".
                    boolean b = field.getBoolean(fieldName);
                    if (b == false)
                        return "off";
                    return "on";
                } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e)
                {
                    e.printStackTrace();
                    return text;
                }
            }
            return text;
        }
        else if (text.startsWith("bbb_system "))
        {
            // Reads a Settings.System integer; a missing setting reads as 0, so "0" is returned
            // and the text never comes back from this branch.
            String key = text.substring(11);

            int val = Settings.System.getInt(context.getContentResolver(), key, 0);
            return val + "";
        }
        else if (text.startsWith("bbb_sstring "))
        {
            String key = text.substring(12);

            // Returned as is, so this branch can yield null for an absent secure setting.
            return Settings.Secure.getString(context.getContentResolver(), key);
        }
        else if (text.startsWith("bbb_sint "))
        {
            // When the secure setting does not exist, this branch returns the bare key rather than
            // the original text, unlike the other branches.
            String key = text.substring(9);
            try
            {
                int val = Settings.Secure.getInt(context.getContentResolver(), key);
                return val + "";
            }
            catch (Settings.SettingNotFoundException e)
            {
                return key;
            }
        }
        else if (text.startsWith("bbb_string "))
        {
            // Both the "empty" default and a stored empty string count as unset, and either gives
            // back the original keyword.
            String key = text.substring(11);
            value = settings.getString(key, "empty");
            if (value.equals("empty") == false && value.equals("") == false)
            {
                return value;
            }
            value = text;
        }
        else if (text.startsWith("bbb_bool "))
        {
            // Booleans render as "on" or "off"; a missing key counts as off.
            String key = text.substring(9);
            Boolean flag = settings.getBoolean(key, false);
            if (flag == false)
                return  "off";
            return "on";
        }
        else if (text.startsWith("bbb_int "))
        {
            // Missing int and long keys read as 0, so these branches always return a number.
            String key = text.substring(8);
            int val = settings.getInt(key, 0);
            return  val + "";
        }
        else if (text.startsWith("bbb_long "))
        {
            String key = text.substring(9);
            long val = settings.getLong(key, 0);
            return  val + "";
        }
        else if (text.contains("bbb_string_in_"))
        {
            // 14 is the length of "bbb_string_in_". The key is the text between the prefix and the
            // next "_out". With key name = "Ann", "Hi bbb_string_in_name_out!" becomes "Hi Ann!".
            // Only that one key is looked up, although replace swaps every identical token.
            int startPos = text.indexOf("bbb_string_in_");
            int endPos = text.indexOf("_out", startPos + 14);
            if (startPos != -1 && endPos != -1)
            {
                String key = text.substring(startPos + 14, endPos);
                if (key == null || key.length() <= 0)
                    return text;

                value = settings.getString(key, "empty");
                if (value.equals("empty") == false && value.equals("") == false)
                {
                    return text.replace("bbb_string_in_" + key + "_out", value);
                }
                else
                    value = text;
            }
            else
            {
                value = text;
            }
        }
        else if (text.startsWith("bbb_rstring "))
        {
            // The argument is a numeric resource id. A parse failure or an unknown id is caught
            // and returns the original text, as does a resolved string that is empty or "empty".
            String key = text.substring(12);

            try
            {
                value = context.getString(Integer.parseInt(key));
                if (value != null && value.equals("empty") == false && value.equals("") == false)
                {
                    return value;
                }
                return text;
            }
            catch (Exception e)
            {
                return text;
            }
        }
        else if (text.contains("bbb_rstring_in_"))
        {
            // 15 is the length of "bbb_rstring_in_". The token is replaced by the resource string
            // for the numeric id between prefix and "_out"; any failure returns the whole text
            // unchanged.
            int startPos = text.indexOf("bbb_rstring_in_");
            int endPos = text.indexOf("_out", startPos + 15);
            if (startPos != -1 && endPos != -1)
            {
                String key = text.substring(startPos + 15, endPos);
                if (key == null || key.length() <= 0)
                    return text;

                try
                {
                    value = context.getString(Integer.parseInt(key));
                    if (value != null && value.equals("empty") == false && value.equals("") == false)
                    {
                        return text.replace("bbb_rstring_in_" + key + "_out", value);
                    }
                    else
                        return text;
                }
                catch (Exception e)
                {
                    return text;
                }
            }
            else
            {
                return text;
            }
        }
        else
        {
            // Text that matches no keyword passes through unchanged, so plain labels can go
            // through this method as they are.
            value = text;
        }

        return value;
    }

    /**
     * Walks the entries in order, and the first "Uri " or "Uri2 " entry that builds an intent
     * wins. "Uri <uri>" creates an ACTION_VIEW intent restricted to pkg. "Uri2 <package>,<uri>"
     * takes its own package. Both parts go through ProcessMagicKeyword first. Entries with other
     * prefixes are skipped, and null comes back when none match. "Uri2 " cannot match the "Uri "
     * test because its fourth character is '2', not a space.
     */
    static Intent _processExternalLaunchInner(Context context, String[] arr, String pkg)
    {
        Intent i = null;
        for (String str: arr)
        {
            if (str.startsWith("Uri "))
            {
                String uriStr = str.substring(4);
                if (uriStr == null)
                    continue;

                try
                {
                    uriStr = ProcessMagicKeyword(context, uriStr);
                    // If expansion still leaves a user-text string placeholder in the URI, the
                    // stored defaultYoutube value is used as the whole URI instead.
                    if (uriStr.contains("bbb_string") && uriStr.contains("userText"))
                    {
                        SharedPreferences settings = context.getSharedPreferences(SUtil.PREFS_NAME, Activity.MODE_PRIVATE);
                        uriStr = settings.getString("defaultYoutube", "https://youtube.com/playlist?list=PLAYLIST_ID");
                    }

                    // setPackage limits resolution to that one package, so only that app can
                    // handle the view intent.
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr)).setPackage(pkg);
                    if (i != null)
                        return i;
                }
                catch (Exception e)
                {
                    // skip this entry and try the next one
                }
            }
            else if (str.startsWith("Uri2 "))
            {
                String uriStr = str.substring(5);
                // The split is at the first comma, so the package part cannot contain commas but
                // the URI part may.
                int pos = uriStr.indexOf(",");
                if (pos == -1)
                    continue;

                try
                {
                    String pkgStr = uriStr.substring(0, pos);
                    String uriPart = uriStr.substring(pos + 1);
                    if (pkgStr == null || uriPart == null)
                        continue;

                    String packageName = ProcessMagicKeyword(context, pkgStr);
                    String uriString = ProcessMagicKeyword(context, uriPart);
                    if (uriString.contains("bbb_string") && uriString.contains("userText"))
                    {
                        SharedPreferences settings = context.getSharedPreferences(SUtil.PREFS_NAME, Activity.MODE_PRIVATE);
                        uriString = settings.getString("defaultYoutube", "https://youtube.com/playlist?list=PLAYLIST_ID");
                    }

                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString)).setPackage(packageName);
                    if (i != null)
                        return i;
                }
                catch (Exception e)
                {
                    // skip this entry and try the next one
                }
            }
        }

        return i;
    }

    /**
     * Wraps the inner builder. Any exception is saved with its time under lastException and
     * lastExceptionTime, and null is returned, so callers see one null result for both "no usable
     * entry" and "failure".
     */
    static Intent ProcessExternalLaunch(Context context, String[] arr, String pkg)
    {
        Intent i = null;

        try
        {
            i = _processExternalLaunchInner(context, arr, pkg);
        }
        catch (Exception e)
        {
            SharedPreferences settings = context.getSharedPreferences(SUtil.PREFS_NAME, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("lastException", e.getMessage());
            editor.putLong("lastExceptionTime", System.currentTimeMillis());
            editor.commit();
            return null;
        }
        return i;
    }

    /**
     * From API 23, overlay drawing needs a user grant. Without it this opens the system permission
     * screen for this package and returns false, and the caller has to check again later. Before
     * API 23 there is no runtime check, so true is returned.
     */
    public static boolean CheckPermissionOverlay(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.canDrawOverlays(context))
            {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                context.startActivity(intent);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns every match in order of appearance; an input with none gives an empty list, never
     * null.
     */
    public static List<String> ExtractUrls(String input)
    {
        List<String> result = new ArrayList<String>();

        // A match needs a listed scheme, a colon, and one or more "//" or "\\" groups, followed by
        // allowed characters. Inside the class, "\\+-=" is a range from '+' to '=', which also
        // admits ',' '<' and digits, so a URL followed by a comma keeps the comma in the match.
        String regex = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";

        // CASE_INSENSITIVE lets "HTTP:" and "Ftp:" match as well.
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(input);
        while (m.find())
        {
            result.add(input.substring(m.start(0),m.end(0)));
        }

        return result;
    }

    /**
     * interval is compared directly to stored timestamps, so it is an absolute time, not a
     * duration. Pass now minus a window to get the newest entry inside that window. The scan
     * starts at the newest entry and returns the first one whose time is greater. It returns null
     * when none qualifies or the list throws while being read.
     */
    public static List<CharSequence> LastTouchedText(Context context, long interval)
    {
        try
        {
            for(int i = _touchedTextList.size() - 1; i >= 0; i--)
            {
                if ((_touchedTextList.get(i).time) > interval)
                {
                    return _touchedTextList.get(i).textList;
                }
            }
        }
        catch (Exception e)
        {
        }

        return null;
    }

    /**
     * number counts back from the newest entry: 0 is the newest and 1 the one before. With 5
     * entries, number 2 reads index 2. A number too large gives a negative position and null. A
     * negative number indexes past the end, and that exception is caught, also giving null. Calls
     * with a plain int literal choose this overload over the long one.
     */
    public static List<CharSequence> LastTouchedText(Context context, int number)
    {
        try
        {
            int pos = _touchedTextList.size() - 1;
            pos -= number;
            if (pos >= 0)
            {
                return _touchedTextList.get(pos).textList;
            }
        }
        catch (Exception e)
        {
        }

        return null;
    }

    /**
     * Appends the entry, then trims only when the list exceeds touchedTextMax (default 100). First
     * it removes entries older than touchedTextDays (default 3) days relative to now. Then it
     * drops the oldest from the front until the cap is met. Example: 101 fresh entries with cap
     * 100 lose index 0.
     */
    public static void AddTouchedText(Context context, List<CharSequence> text, long time)
    {
        try
        {
            TouchedTextData data = new TouchedTextData(text, time, 0);
            _touchedTextList.add(data);

            SharedPreferences lexiConfig = context.getSharedPreferences(SUtil.PREFS_NAME, Activity.MODE_PRIVATE);
            int keepDays = lexiConfig.getInt("touchedTextDays", 3);
            int keepNum = lexiConfig.getInt("touchedTextMax", 100);

            long currentTime = System.currentTimeMillis();
            if (_touchedTextList.size() > keepNum)
            {
                // Iterating from the end means a removal shifts only entries already visited, so
                // no index is skipped.
                for(int i = _touchedTextList.size() - 1; i >= 0; i--)
                {
                    if ((currentTime - _touchedTextList.get(i).time) > TimeUnit.DAYS.toMillis(keepDays))
                    {
                        _touchedTextList.remove(i);
                    }
                }
                // Age alone may not bring the list under the cap, so the oldest survivors at index
                // 0 are removed one by one.
                while (_touchedTextList.size() > keepNum)
                    _touchedTextList.remove(0);
            }
        }
        catch (Exception e)
        {
            // Any failure here discards the whole history rather than leaving it partly trimmed.
            _touchedTextList = new ArrayList<TouchedTextData>();
        }
    }

    /**
     * Only acts while music is playing. It sends a MEDIA_PAUSE down event, waits 200 ms and sends
     * the matching up event, blocking the caller for that time.
     */
    public static void SetMusicStop(Context context)
    {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null)
        {
            if (mAudioManager.isMusicActive())
            {
                long eventTime = SystemClock.uptimeMillis();
                mAudioManager.dispatchMediaKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE, 0));
                SystemClock.sleep(200);
                // The up event is stamped 1 ms after the down event's time, not with the real time
                // after the 200 ms wait.
                eventTime++;
                mAudioManager.dispatchMediaKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE, 0));
            }
        }
    }

    /**
     * Sends MEDIA_PLAY in every case. If music is already active it first waits 2.5 s, so the
     * caller can block for about 2.7 s in all.
     */
    public static void SetMusicPlay(Context context)
    {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null)
        {
            if (mAudioManager.isMusicActive())
            {
                SystemClock.sleep(2500);
            }

            long eventTime = SystemClock.uptimeMillis();
            mAudioManager.dispatchMediaKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0));
            SystemClock.sleep(200);
            eventTime++;
            mAudioManager.dispatchMediaKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0));
        }
    }

    /**
     * With force true and volume above 0, the current volume is saved as previousVol and the
     * volume set to 0. With force false and volume at or below 0, previousVol is restored (10 if
     * never saved). Example: volume 7, mute, then unmute brings back 7. Returns true only when the
     * volume was changed.
     */
    public static boolean SetMute(Context context, boolean force)
    {
        SharedPreferences settings = context.getSharedPreferences(SUtil.PREFS_NAME, Activity.MODE_PRIVATE);

        int vol = SService.GetVolume();
        if (force)
        {
            if (vol > 0)
            {
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("previousVol", vol);
                editor.commit();
                SService.SetVolume(0);
                return true;
            }
        }
        else
        {
            if (vol <= 0)
            {
                vol = settings.getInt("previousVol", 10);
                SService.SetVolume(vol);
                return true;
            }
        }

        return false;
    }

    /**
     * The key bytes are the string's bytes in the platform default charset. AES accepts only 16,
     * 24 or 32 bytes, and any other length fails later at Cipher.init with InvalidKeyException.
     */
    public static SecretKey generateKey(String cryptoKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKey key = new SecretKeySpec(cryptoKey.getBytes(), "AES");
        return key;
    }
    public static byte[] encryptMsg(String message, SecretKey secret) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException, UnsupportedEncodingException {
        /* Encrypt the message. */
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding"); // AES
        // ECB mode takes no IV. PKCS5 padding always adds 1 to 16 bytes, so a 5-byte UTF-8 message
        // gives 16 bytes of ciphertext and a 16-byte message gives 32.
        cipher.init(Cipher.ENCRYPT_MODE, secret);
        byte[] cipherText = cipher.doFinal(message.getBytes("UTF-8"));
        return cipherText;
    }
    /**
     * Reverses encryptMsg with the same key. Ciphertext that is not a multiple of 16 bytes throws
     * IllegalBlockSizeException, and a wrong key usually shows up as BadPaddingException.
     */
    public static String decryptMsg(byte[] cipherText, SecretKey secret)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding"); // AES
        cipher.init(Cipher.DECRYPT_MODE, secret);
        String decryptString = new String(cipher.doFinal(cipherText), "UTF-8");
        return decryptString;
    }
    /**
     * AES in GCM mode with a 64-bit tag, so the output is the input length plus 8 bytes. The nonce
     * is built from a constant string and is identical in decrypt, so both sides agree on it
     * without sending it.
     */
    public static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] nonce = "com.cubesuga".getBytes();
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(64, nonce);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, gcmParameterSpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    /**
     * Mirror of encrypt with the same nonce and tag length. Altered data or a wrong key fails tag
     * verification and throws from doFinal.
     */
    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] nonce = "com.cubesuga".getBytes();
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(64, nonce);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, gcmParameterSpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    /**
     * Builds the AES key from clientKey and encrypts cred. Every checked crypto exception is
     * printed and turned into a null return, so null means failure. Unchecked exceptions, such as
     * a null cred, still propagate.
     */
    public static byte[] Encrypt(String cred, String clientKey)
    {
        try
        {
            SecretKey initKey = generateKey(clientKey);
            return encryptMsg(cred, initKey);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeySpecException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Counterpart of Encrypt. It returns the decrypted UTF-8 string, or null when any checked
     * crypto step fails, for example when the key length is invalid or the key does not match.
     */
    public static String Decrypt(byte[] encDataArr, String clientKey)
    {
        try
        {
            SecretKey initKey = generateKey(clientKey);
            return decryptMsg(encDataArr, initKey);
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeySpecException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Stays null until AddPurchasedSku first runs; the readers below treat null the same as an
     * empty list.
     */
    static ArrayList<String> _purchasedList = null;
    /**
     * Copies the list into a new array. It returns null, never a zero-length array, when the list
     * is missing or empty.
     */
    public static String[] PurchasedSkuList(Context context)
    {
        String[] sList = null;

        if (_purchasedList == null)
        {
            return sList;
        }

        if (_purchasedList.size() < 1) return sList;

        sList = new String[_purchasedList.size()];
        for (int i = 0; i < _purchasedList.size(); i++)
        {
            sList[i] = _purchasedList.get(i);
        }

        return sList;
    }

    /**
     * Linear scan with equals; a null sku never matches because equals on a stored value returns
     * false for null.
     */
    public static boolean isPurchasedSku(String sku)
    {
        if (_purchasedList == null) return false;

        for (String value : _purchasedList)
        {
            if (value.equals(sku) == true)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Empties the list but keeps the same object, so later adds go to the existing instance.
     */
    public static void ClearPurchasedSku()
    {
        if (_purchasedList != null)
        {
            _purchasedList.clear();
        }
    }

    /**
     * No duplicate check is made, so adding a SKU twice stores it twice; ArrayList.add always
     * returns true.
     */
    public static boolean AddPurchasedSku(Context context, String sku)
    {
        if (_purchasedList == null)
            _purchasedList = new ArrayList<String>();

        return _purchasedList.add(sku);
    }

    /**
     * Checks in order: the persisted "[purchased]"+sku flag, then the in-memory list. If neither
     * holds, it calls MainActivity.UpdatePurchased() and still returns false, so any refreshed
     * state can only show on a later call.
     */
    public static boolean Purchased(Context context, String sku)
    {
        if (context == null) return false;

        SharedPreferences lexiConfig = context.getSharedPreferences(SUtil.PREFS_NAME, Activity.MODE_PRIVATE);
        if (lexiConfig.getBoolean("[purchased]" + sku, false) == true) return true;

        if (isPurchasedSku(sku) == true) return true;

        MainActivity.UpdatePurchased();

        return false;
    }

    /**
     * Maps a simple class name to an explicit intent for one of the app's activities; any other
     * name falls back to HelpActivity. A null name throws, since switching on a null String throws
     * NullPointerException.
     */
    public static Intent GetInnerIntent(Context context, String class_name)
    {
        switch (class_name)
        {
        case "AirCameraActivity":
            {
                return new Intent(context, AirCameraActivity.class);
            }
        case "LCCameraActivity":
            {
                return new Intent(context, LCCameraActivity.class);
            }
        default:
            return new Intent(context, HelpActivity.class);
        }
    }

    /**
     * XORs the string's default-charset bytes with the repeating key bytes. The result is decoded
     * back as text, and byte sequences that are not valid in that charset are replaced, so this is
     * not guaranteed to reverse.
     */
    public static String XOR(String originStr, String keyStr) {
        return new String(xorWithKey(originStr.getBytes(), keyStr.getBytes()));
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex characters, or null if the platform lacks MD5.
     * The input bytes use the default charset.
     */
    public static String MD5(String str)
    {
        MessageDigest md = null;

        try
        {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            return null;
        }

        md.update(str.getBytes());
        byte[] digest = md.digest();

        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xFF maps a signed byte to 0..255, so -1 becomes "ff" instead of
            // "ffffffff"; the loop then pads 0x0A from "a" to "0a".
            String hex = Integer.toHexString(0xFF & b);
            while (hex.length() < 2) {
                hex = "0" + hex;
            }
            sb.append(hex);
        }

        return sb.toString();
    }

    /**
     * XOR with the key, then Base64, then URL encoding, which produces a value that fits in a
     * query string. Base64.DEFAULT adds line breaks, which URL encoding turns into %0A; '+', '/'
     * and '=' are percent-encoded too. Returns "" if UTF-8 is unsupported.
     */
    public static String encode(String str, String skey) {
        byte[] encrypted = xorWithKey(str.getBytes(), skey.getBytes());
        String base64 = new String(base64Encode(encrypted));

        try {
            base64 = URLEncoder.encode(base64, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            base64 = "";
        }
        return base64;
    }

    /**
     * Undoes encode in reverse order: URL decode, Base64 decode, then the same XOR, which restores
     * the bytes because XOR with the same key cancels out. Returns "" only if UTF-8 is
     * unsupported.
     */
    public static String decode(String str, String skey) {
        String decoded = null;
        String decode = null;
        try {
            decode = URLDecoder.decode(str, "UTF-8");
            byte[] encrypted = base64Decode(decode);
            decoded = new String(xorWithKey(encrypted, skey.getBytes()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            decoded = "";
        }
        return decoded;
    }
    /**
     * Output has the input's length, and the key repeats: with a 3-byte key, byte 4 uses key byte
     * 1. An empty key makes i % 0 throw ArithmeticException.
     */
    private static byte[] xorWithKey(byte[] bytes, byte[] keyBytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = (byte) (bytes[i] ^ keyBytes[i % keyBytes.length]);
        }
        return out;
    }

    private static byte[] base64Decode(String property) {
        // DEFAULT decoding accepts the line breaks that DEFAULT encoding inserts, so the two
        // helpers round-trip.
        return Base64.decode(property, Base64.DEFAULT);
    }

    private static String base64Encode(byte[] bytes) {
        return new String(Base64.encode(bytes, Base64.DEFAULT));
    }

    /**
     * Counts a package as installed only if it has a launcher intent; an installed package with no
     * launchable activity reports false.
     */
    static boolean IsInstallApp(Context context, String appCode)
    {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(appCode);
        if (intent != null)
        {
            return true;
        }

        return false;
    }

    /**
     * cameraAppFeatures selects the mode: 0 is off, 2 is air mode, and any other non-zero value is
     * a normal launch. Unless lccameraUser is set, a passed finishlccameraTime forces the mode to
     * 0. The settings, window rectangle and flags travel to the target package as extras. Returns
     * false when disabled or the package has no launch intent. Otherwise it returns true whatever
     * StartActivity reports.
     */
    static boolean LaunchCameraApp(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(SUtil.PREFS_NAME, Activity.MODE_PRIVATE);
        int value = settings.getInt("cameraAppFeatures", 0);

        long finish_lc_camera = settings.getLong("finishlccameraTime", 0);
        long currentTime = System.currentTimeMillis();

        // Copies the preference into the static MainActivity.mLccameraUser field on every call, as
        // a side effect seen by other classes.
        MainActivity.mLccameraUser = settings.getBoolean("lccameraUser", false);

        if (MainActivity.mLccameraUser == false)
        {
            // A finishlccameraTime of 0 means no limit has been set yet, so only a set and already
            // passed deadline disables the launch.
            if ((finish_lc_camera != 0) && (finish_lc_camera < currentTime))
            {
                value = 0;
            }
        }

        SharedPreferences.Editor editor = settings.edit();
        if (value != 0)
        {
            String camera_pkg = "";
            boolean airmode = false;

            long startup_camera = settings.getLong("startuplccameraTime", 0);

            // This timestamp is committed before the package lookup, so it is recorded even when
            // the camera app turns out not to be installed.
            editor.putLong("usbOnTimelccameraPkg", currentTime);
            editor.commit();

            camera_pkg = settings.getString("lccameraPkg", "com.selronor.usbcameraviewer");
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(camera_pkg);
            if (intent == null)
                return false;

            boolean showCameraVideoin = settings.getBoolean("onCameraVideoin", false);
            boolean showCameraVideoOff = settings.getBoolean("onCameraVideooff", false);
            boolean showCameraAlways = settings.getBoolean("onCameraAlways", false);
            boolean showCameraReverseX = settings.getBoolean("onCameraReverseX", false);
            boolean showCameraReverseY = settings.getBoolean("onCameraReverseY", false);
            int cameraIconX = settings.getInt("onCameraIconPositionX", 25);
            int cameraIconY = settings.getInt("onCameraIconPositionY", 25);
            boolean useCameraMulti = settings.getBoolean("onCameraMultiWindow", false);

            airmode = (value == 2);

            // Each nested getInt makes a "Third" window key override the matching "Media" key,
            // with 0 when both are missing.
            int xCamera = settings.getInt("xThirdWindow", settings.getInt("xMediaWindow", 0));
            int yCamera = settings.getInt("yThirdWindow", settings.getInt("yMediaWindow", 0));
            int wCamera = settings.getInt("wThirdWindow", settings.getInt("wMediaWindow", 0));
            int hCamera = settings.getInt("hThirdWindow", settings.getInt("hMediaWindow", 0));

            intent.putExtra("airmode", airmode);
            intent.putExtra("reverseX", showCameraReverseX);
            intent.putExtra("reverseY", showCameraReverseY);
            intent.putExtra("showVideoOn", showCameraVideoin);
            intent.putExtra("showAlways", showCameraAlways);
            intent.putExtra("closeVideoOff", showCameraVideoOff);
            intent.putExtra("closeVideoOffTime", 2000L);
            intent.putExtra("x", cameraIconX);
            intent.putExtra("y", cameraIconY);
            // The multi-window extra is forced false below API 24, even if the user enabled it.
            intent.putExtra("multi", useCameraMulti && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N));
            intent.putExtra("mx", xCamera);
            intent.putExtra("my", yCamera);
            intent.putExtra("mw", wCamera);
            intent.putExtra("mh", hCamera);
            intent.putExtra("message", "More info, visit http://www.app.example");
            intent.putExtra("class", "Master");

            // isCameraApp is false here, so StartActivity only adds NEW_TASK; the window rectangle
            // reaches the target through the mx, my, mw and mh extras rather than launch bounds.
            StartActivity(context, intent, false, settings);

            int camera_free_days = settings.getInt("FreelccameraDays", 14);

            // Only the very first launch (no startuplccameraTime yet) sets the deadline, to now
            // plus FreelccameraDays days (default 14); later launches do not extend it.
            if (startup_camera == 0)
            {
                editor.putLong("finishlccameraTime", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(camera_free_days));
            }

            editor.putLong("startuplccameraTime", System.currentTimeMillis());
            editor.commit();

            return true;
        }

        return false;
    }

    /**
     * Returns false for null arguments or any exception during launch. Ordinary launches only add
     * NEW_TASK, which a non-Activity context needs to start an activity. Camera launches replace
     * all flags, request an adjacent multi-task window with bounds from the stored rectangle, and
     * on API 26+ may choose a display.
     */
    static boolean StartActivity(Context context, Intent intent, Boolean isCameraApp, SharedPreferences settings)
    {
        if (context == null) return false;
        if (settings == null) return false;
        if (intent == null) return false;
        
        try
        {
            if (isCameraApp == false)
            {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            else
            {
                // Clearing the flags first means flags set by the caller do not mix with the
                // adjacent-window flags added below.
                intent.setFlags(0);

                int xCamera = settings.getInt("xThirdWindow", settings.getInt("xMediaWindow", 0));
                int yCamera = settings.getInt("yThirdWindow", settings.getInt("yMediaWindow", 0));
                int wCamera = settings.getInt("wThirdWindow", settings.getInt("wMediaWindow", 0));
                int hCamera = settings.getInt("hThirdWindow", settings.getInt("hMediaWindow", 0));

                // A stored size that is zero, negative or larger than the screen becomes the full
                // screen size. On a 1080-pixel-wide screen, a stored width of 0 becomes 1080. The
                // x and y offsets are not clamped.
                if (wCamera > GetScreenWidth(context) || wCamera <= 0)
                    wCamera = GetScreenWidth(context);
                if (hCamera > GetScreenHeight(context) || hCamera <= 0)
                    hCamera = GetScreenHeight(context);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);

                // Converts x, y, width and height into left, top, right, bottom: x 540, y 0, w
                // 540, h 1000 gives (540, 0, 1080, 1000).
                Rect rect = new Rect(xCamera, yCamera, xCamera + wCamera, yCamera + hCamera);

                // Below API 23 GetActivityOptions returns null, so the dereferences that follow
                // throw and the catch returns false.
                ActivityOptions activityOptions = SUtil.GetActivityOptions(context);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    activityOptions = activityOptions.setLaunchBounds(rect);
                }

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Get the set of displays where content can be presented.
                    DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
                    // getDisplays() lists every display, the built-in one included; the choice
                    // below is made only when there is more than one.
                    Display[] presentationDisplays = displayManager.getDisplays();

                    if (presentationDisplays.length > 1) {
                        // Choose the display to launch on.
                        if (settings.getBoolean("onMultiMediaOnSecondary", false)) {
                            // onMultiMediaOnSecondary takes precedence and picks the second listed
                            // display; otherwise onMultiMainOnSecondary picks the first. With
                            // neither set, no display is requested.
                            activityOptions = activityOptions.setLaunchDisplayId(presentationDisplays[1].getDisplayId());
                        }
                        else if (settings.getBoolean("onMultiMainOnSecondary", false)) {
                            activityOptions = activityOptions.setLaunchDisplayId(presentationDisplays[0].getDisplayId());
                        }
                    }
                }

                context.startActivity(intent, activityOptions.toBundle());
            }
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * The last URL whose upload got a response stream. It is written by the background thread and
     * read by later calls to skip identical uploads.
     */
    private static String _lastUrl = "";
    /**
     * First stores every value under its "last*" key with one shared timestamp, which refreshes
     * the caches read by GetClouds, GetWeatherSummary and GetWeatherDescription. It then builds a
     * GET query and sends it on a new thread. It returns false for an unchanged URL or a malformed
     * one. A true result only means the thread was started, not that the upload worked.
     */
    static boolean UploadWeatherInfo(String uri, float lat, float lon, int clouds, int rain, int snow, int visibility, int wind, String summary, String description, SharedPreferences settings)
    {
        long currentTime = System.currentTimeMillis();

        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("lastClouds", clouds);
        editor.putLong("lastCloudsTime", currentTime);

        editor.putInt("lastRain", rain);
        editor.putLong("lastRainTime", currentTime);

        editor.putInt("lastSnow", snow);
        editor.putLong("lastSnowTime", currentTime);

        editor.putInt("lastVisibility", visibility);
        editor.putLong("lastVisibilityTime", currentTime);

        editor.putInt("lastWind", wind);
        editor.putLong("lastWindTime", currentTime);

        editor.putString("lastSummary", summary);
        editor.putLong("lastSummaryTime", currentTime);

        editor.putString("lastDescription", description);
        editor.putLong("lastDescriptionTime", currentTime);

        editor.commit();

        String skey_enc = "UPLOAD_KEY_PLACEHOLDER";
        // The mk parameter is the summary passed through encode, which already URL-encodes it, so
        // it is appended without another Uri.encode.
        String summary_data = SUtil.encode(summary, skey_enc);

        // The language comes from the system resources, not the app's own configuration, so an
        // in-app locale override does not change hl.
        Locale locales = Resources.getSystem().getConfiguration().locale;

        try
        {
            // Floats are appended with Java's default formatting, such as 37.5; summary and
            // description are percent-encoded so spaces and '&' do not break the query.
            final URL url = new URL(uri + "/l/uploadWeather.php" + "?hl=" + locales.getLanguage() + "&la=" + lat + "&lo=" + lon + "&clouds=" + clouds + "&rain=" + rain + "&snow=" + snow + "&wind=" + wind + "&visibility=" + visibility + "&summary=" + Uri.encode(summary) + "&description=" + Uri.encode(description) + "&mk=" + summary_data);
            // This check runs before the thread starts, so a URL already uploaded is not sent
            // again.
            if (url.toString().equals(_lastUrl)) return false;

            Thread t = new Thread()
            {
                public void run()
                {
                    try
                    {
                        URLConnection connection = url.openConnection();

                        InputStream in = connection.getInputStream();

                        if (in == null) return;
                        // Opening the input stream sends the request; the body is not read, only
                        // closed.
                        in.close();

                        // Recorded only after a response stream was obtained, so a failed attempt
                        // can be retried with the same URL.
                        _lastUrl = url.toString();
                     }
                     catch (IOException e)
                     {
                         e.printStackTrace();
                     }
                 }
             };
             t.start();
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Fetches server-side weather as plain lines of "name value" in EUC-KR. Each recognised line
     * is saved with one shared timestamp, and unknown lines are ignored. Returns false for a
     * malformed URL, a null stream or a bad number. It also returns true when the connection
     * throws IOException, so callers go on to read whatever cached values exist. It blocks on the
     * network.
     */
    static boolean GetWeatherLocalInfo(String uri, float lat, float lon, SharedPreferences settings)
    {
        Locale locales = Resources.getSystem().getConfiguration().locale;

        try
        {
            final URL url = new URL(uri + "/l/getWeather.php" + "?hl=" + locales.getLanguage() + "&lab=" + lat + "&lon=" + lon);

            try
            {
                URLConnection connection = url.openConnection();

                InputStream in = connection.getInputStream();

                if (in == null) return false;

                String line = null;

                long currentTime = System.currentTimeMillis();

                InputStreamReader inputStreamReader = new InputStreamReader(in, "EUC-KR");
                BufferedReader reader = new BufferedReader(inputStreamReader);

                try
                {
                    // The loop stops at end of stream through the break; the while condition only
                    // repeats that check.
                    do
                    {
                        line = reader.readLine();

                        if (line == null) break;

                        if (line.startsWith("clouds "))
                        {
                            SharedPreferences.Editor editor = settings.edit();
                            // 7 is the length of "clouds ", so "clouds 40" stores 40. A
                            // non-numeric value throws into the catch below, which returns false.
                            // Lines handled before it stay stored.
                            editor.putInt("lastClouds", Integer.parseInt(line.substring(7)));
                            editor.putLong("lastCloudsTime", currentTime);
                            editor.commit();
                        }
                        else if (line.startsWith("rain "))
                        {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("lastRain", Integer.parseInt(line.substring(5)));
                            editor.putLong("lastRainTime", currentTime);
                            editor.commit();
                        }
                        else if (line.startsWith("snow "))
                        {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("lastSnow", Integer.parseInt(line.substring(5)));
                            editor.putLong("lastSnowTime", currentTime);
                            editor.commit();
                        }
                        else if (line.startsWith("wind "))
                        {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("lastWind", Integer.parseInt(line.substring(5)));
                            editor.putLong("lastWindTime", currentTime);
                            editor.commit();
                        }
                        else if (line.startsWith("summary "))
                        {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("lastSummary", line.substring(8));
                            editor.putLong("lastSummaryTime", currentTime);
                            editor.commit();
                        }
                        else if (line.startsWith("description "))
                        {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("lastDescription", line.substring(12));
                            editor.putLong("lastDescriptionTime", currentTime);
                            editor.commit();
                        }
                    }
                    while (line != null);
                }
                catch (Exception e)
                {
                    // Values from earlier lines were already committed one by one, so a failure
                    // partway leaves a partial update.
                    in.close();
                    return false;
                }

                in.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // A network failure is reported as success, so the callers fall back to cached
                // values rather than an error value.
                return true;
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Serves lastClouds while it is younger than gapCloudsTime minutes (default 15). For example,
     * a value saved 10 minutes ago with gap 15 is returned without a request. Otherwise it fetches
     * once and rereads the key. Returns -1 when nothing is cached or the fetch reports failure.
     */
    static int GetClouds(String uri, float lat, float lon, SharedPreferences settings)
    {
        long currentTime = System.currentTimeMillis();
        long lastTime = settings.getLong("lastCloudsTime", 0);
        int gapTime = settings.getInt("gapCloudsTime", 15);
        // The int preference is widened to long for TimeUnit.toMillis.
        long gapMin = gapTime;
        int clouds = -1;

        if ((currentTime - lastTime) < TimeUnit.MINUTES.toMillis(gapMin))
        {
            clouds = settings.getInt("lastClouds", -1);
            return clouds;
        }

        if (GetWeatherLocalInfo(uri, lat, lon, settings) == true)
        {
            clouds = settings.getInt("lastClouds", -1);
            return clouds;
        }

        return  -1;
    }

    /**
     * Same cache-then-fetch rule as GetClouds, using the summary keys and gapSummaryTime; ""
     * stands for no data.
     */
    static String GetWeatherSummary(String uri, float lat, float lon, SharedPreferences settings)
    {
        long currentTime = System.currentTimeMillis();
        long lastTime = settings.getLong("lastSummaryTime", 0);
        int gapTime = settings.getInt("gapSummaryTime", 15);
        long gapMin = gapTime;
        String summary;

        if ((currentTime - lastTime) < TimeUnit.MINUTES.toMillis(gapMin))
        {
            summary = settings.getString("lastSummary", "");
            return summary;
        }

        if (GetWeatherLocalInfo(uri, lat, lon, settings) == true)
        {
            summary = settings.getString("lastSummary", "");
            return summary;
        }

        return  "";
    }

    /**
     * Same cache-then-fetch rule using the description keys and gapDescriptionTime; "" stands for
     * no data.
     */
    static String GetWeatherDescription(String uri, float lat, float lon, SharedPreferences settings)
    {
        long currentTime = System.currentTimeMillis();
        long lastTime = settings.getLong("lastDescriptionTime", 0);
        int gapTime = settings.getInt("gapDescriptionTime", 15);
        long gapMin = gapTime;
        String description;

        if ((currentTime - lastTime) < TimeUnit.MINUTES.toMillis(gapMin))
        {
            description = settings.getString("lastDescription", "");
            return description;
        }

        if (GetWeatherLocalInfo(uri, lat, lon, settings) == true)
        {
            description = settings.getString("lastDescription", "");
            return description;
        }

        return  "";
    }

    /**
     * Requests JSON with a bearer token and extracts rain and snow for 1h, visibility, clouds.all,
     * wind speed and the weather text. It uploads the values when uri is set and not "empty".
     * Returns 100 when there is any rain or snow, else the cloud value. Returns -1 for a null URL,
     * a failed request or any parse error.
     */
    static int GetWeatherInfo(String URL, String accessToken, String uri, float lat, float lon, SharedPreferences settings)
    {
        String response = null;
        int clouds = -1;
        int rain = 0;
        int snow = 0;
        String summary = "";
        String description = "";
        int visibility = 0;
        int wind = 0;

        if (URL == null) return clouds;

        response = UrlWithToken(URL, accessToken, "GET");
        if (response == null)
        {
            return  clouds;
        }

        JSONParser parser = new JSONParser();

        try
        {
            /* build JSON object */
            JSONObject jObj = (JSONObject)parser.parse(new StringReader(response));

            // Missing rain, snow and wind objects leave those values at 0, so precipitation is
            // only counted when it is present.
            JSONObject rainObj = (JSONObject)jObj.get("rain");
            if (rainObj != null)
            {
                Number dRain = (Number)rainObj.get("1h");
                if (dRain != null)
                {
                    // Fractional amounts are scaled by 1000 and truncated, so 0.25 becomes 250 and
                    // 0.0004 becomes 0.
                    rain = (int)(dRain.doubleValue() * 1000);
                }
            }
            JSONObject snowObj = (JSONObject)jObj.get("snow");
            if (snowObj != null)
            {
                Number dSnow = (Number)snowObj.get("1h");
                if (dSnow != null)
                {
                    snow = (int)(dSnow.doubleValue() * 1000);
                }
            }

            // json-simple parses whole numbers as Long; a fractional visibility would arrive as a
            // Double, fail this cast and make the method return -1.
            Long lVisibility = (Long)jObj.get("visibility");
            if (lVisibility != null)
            {
                visibility = lVisibility.intValue();
            }

            // A missing clouds object counts as 0. A clouds object without "all" throws on
            // intValue, and the method returns -1.
            JSONObject cloudObj = (JSONObject)jObj.get("clouds");
            if (cloudObj != null)
            {
                Long cloudVal = (Long)cloudObj.get("all");
                clouds = cloudVal.intValue();
            }
            else
            {
                clouds = 0;
            }

            JSONObject windObj = (JSONObject)jObj.get("wind");
            if (windObj != null)
            {
                Number dWind = (Number)windObj.get("speed");
                if (dWind != null)
                {
                    wind = (int)(dWind.doubleValue() * 1000);
                }
            }

            /* get weather array */
            JSONArray weatherArray = (JSONArray) jObj.get("weather");

            // Each element overwrites summary and description, so the last element's text wins and
            // an element without a field keeps the previous value.
            if (weatherArray != null)
            {
                for(int i=0; i<weatherArray.size(); i++)
                {
                    JSONObject jsonobject = (JSONObject) weatherArray.get(i);
                    String info = (String)jsonobject.get("main");
                    if (info != null)
                        summary = info;
                    info = (String)jsonobject.get("description");
                    if (info != null)
                        description = info;
                }
            }

            if (uri != null)
            {
                if ("empty".equals(uri) == false)
                    UploadWeatherInfo(uri, lat, lon, clouds, rain, snow, visibility, wind, summary, description, settings);
            }
        }
        catch(Exception e)
        {
            return  -1;
        }

        // Precipitation overrides cloud cover: rain 250 with clouds 20 returns 100.
        if ((rain > 0) || (snow > 0)) return 100;
        return  clouds;
    }

    private static double deg2rad(double deg)
    {
        return deg * Math.PI / 180.0;
    }
    private static double rad2deg(double rad)
    {
        return rad * 180.0 / Math.PI;
    }
    /**
     * Java's % keeps the sign of the dividend, so a negative remainder is shifted into [0, y):
     * fmod(-30, 360) gives 330.
     */
    private static double fmod(double x, double y)
    {
        double res = x % y;
        if (res < 0) res += y;
        return res;
    }

    /**
     * Returns the local sunrise as a fractional hour in [0, 24), so 6.5 means 06:30, and
     * localOffset is a whole-hour offset from UT. Sunset is computed alongside but not returned.
     * The day-of-year formula gives 60 for month 3, day 1 in a year not divisible by 4, and 61 in
     * one that is. Where the sun does not rise or set that day, the acos argument leaves [-1, 1]
     * and the result is NaN.
     */
    static double GetSunriseTime(int year, int month, int day, double longitude, double latitude, int localOffset)
    {
        double radLatitude = deg2rad(latitude);
        double zenith = deg2rad (90.8333);   /* zen 90 degrees 50' */

        // calculate day of year
        double dayNumber = Math.floor (275 * month / 9.0) - Math.floor ((month + 9) / 12.0) * (Math.floor ((year - Math.floor (year / 4.0) * 4.0 + 2.0) / 3.0) + 1.0) + day - 30.0;

        /*  longitude/15 hours (each hour of 24hrs computes to 15 degrees. */
        double lngHour = longitude / 15.0;

        /*  approximate time: t = N + ((6 - lngHour) / 24) for sunrise, N + ((18 - lngHour) / 24) for sunset  */
        double tRise = dayNumber + ((6.0 - lngHour) / 24);
        // t for sunset uses 18 hours instead of 6; lngHour shifts the estimate from local solar
        // time to UT.
        double tSet = dayNumber + ((18.0 - lngHour) / 24);

        /*  M = (0.9856 x t) - 3.289  */
        double sun_mn = 0.9856 * tRise - 3.289;
        double ss_sun_mn = 0.9856 * tSet - 3.289;

        /*   L = M + (1.916 x sin (M)) + (0.020 x sin (2 x M)) + 282.634  */
        double st_sun_tl = sun_mn + (1.916 * Math.sin (deg2rad (sun_mn))) + (0.020 * Math.sin (deg2rad (2 * sun_mn))) + 282.634;
        double ss_sun_tl = ss_sun_mn + (1.916 * Math.sin (deg2rad (ss_sun_mn))) + (0.020 * Math.sin (deg2rad (2 * ss_sun_mn))) + 282.634;

        double sun_tl = fmod(st_sun_tl, 360.0);
        if (st_sun_tl < 0) sun_tl += 360.0;
        double ss_tl = fmod(ss_sun_tl, 360.0);
        if (ss_sun_tl < 0) ss_tl += 360.0;

        /*   RA = atan (0.91764 x tan (L))  */
        double ra = rad2deg(Math.atan(Math.tan(deg2rad(sun_tl)) * 0.91764));
        double ss_ra = rad2deg(Math.atan(Math.tan(deg2rad(ss_tl)) * 0.91764));

        /* RA = RA + (90 x floor (L/90)) - (90 x floor (RA/90))  */
        double sun_ra = fmod(ra, 360.0);
        if (ra < 0) sun_ra += 360.0;
        // Moves the right ascension into the same 90-degree quadrant as the true longitude,
        // because atan alone returns values only between -90 and 90 degrees.
        sun_ra += (Math.floor(sun_tl / 90) * 90.0) - (Math.floor(sun_ra / 90) * 90.0);

        double ss_sun_ra = fmod(ss_ra, 360.0);
        if (ss_ra < 0) ss_sun_ra += 360.0;
        ss_sun_ra += (Math.floor(ss_tl / 90) * 90.0) - (Math.floor(ss_sun_ra / 90) * 90.0);

        /* sinDec = 0.39782 x sin (L), cosDec = cos (asin (sinDec))  */
        double sin_dec = Math.sin(deg2rad(sun_tl)) * 0.39782;
        double ss_sin_dec = Math.sin(deg2rad(ss_tl)) * 0.39782;
        double cos_dec = Math.cos(Math.asin(sin_dec));
        double ss_cos_dec = Math.cos(Math.asin(ss_sin_dec));

        //****************************************************************************
        // hour_angle   = (cos zenith - (sin Declination * sin latitude)) / (cos Declination * cos latitude)
        //****************************************************************************

        double hour_angle = (Math.cos(zenith) - (sin_dec * Math.sin(radLatitude))) / (cos_dec * Math.cos(radLatitude));
        // cos(zenith) uses 90.8333 degrees so the event is when the upper edge of the sun, with
        // refraction, meets the horizon.
        double ss_hour_angle = (Math.cos(zenith) - (ss_sin_dec * Math.sin(radLatitude))) / (ss_cos_dec * Math.cos(radLatitude));

        /* Convert radian to degree; sunrise uses 360 - acos (cosH) */
        hour_angle = 360 - rad2deg (Math.acos(hour_angle));
        // Sunrise takes 360 minus acos so its hour angle falls before noon; sunset uses acos
        // directly.
        ss_hour_angle = rad2deg (Math.acos(ss_hour_angle));

        /* UT = H/15 + RA/15 - (0.06571 x t) - 6.622 - lngHour */
        double Rise_lng_hr = ((hour_angle / 15.0) + (sun_ra / 15.0)) - (tRise * 0.06571) - 6.622 - lngHour;
        // Converts hour angle plus right ascension into UT hours, subtracting the sidereal
        // correction and lngHour to go from local mean time to UT.
        double Set_lng_hr = ((ss_hour_angle / 15.0) + (ss_sun_ra / 15.0)) - (tSet * 0.06571) - 6.622 - lngHour;

        // Wraps the UT value into [0, 24); fmod already returns a non-negative value, and the
        // extra 24 added for negatives is removed by the fmod after localOffset is added.
        double localSunrsTime = (Rise_lng_hr >= 0) ? fmod(Rise_lng_hr, 24) : fmod(Rise_lng_hr, 24) + 24;
        double localSunsetTime = (Set_lng_hr > 0) ? fmod(Set_lng_hr, 24) : fmod(Set_lng_hr, 24) + 24;

        // The offset is added after wrapping and the sum wrapped again: UT 21.5 with offset +9
        // gives 30.5, which becomes 6.5.
        localSunrsTime += localOffset;

        localSunrsTime = fmod(localSunrsTime, 24);

        return localSunrsTime;
    }

    /**
     * Same pipeline as GetSunriseTime step for step; only the returned value differs. This one
     * returns the sunset hour plus localOffset, wrapped into [0, 24), and it is NaN on days
     * without a sunset.
     */
    static double GetSunsetTime(int year, int month, int day, double longitude, double latitude, int localOffset)
    {
        double radLatitude = deg2rad(latitude);
        double zenith = deg2rad (90.8333);   /* zen 90 degrees 50' */

        // calculate day of year
        double dayNumber = Math.floor (275 * month / 9.0) - Math.floor ((month + 9) / 12.0) * (Math.floor ((year - Math.floor (year / 4.0) * 4.0 + 2.0) / 3.0) + 1.0) + day - 30.0;

        /*  longitude/15 hours (each hour of 24hrs computes to 15 degrees. */
        double lngHour = longitude / 15.0;

        /*  approximate time: t = N + ((6 - lngHour) / 24) for sunrise, N + ((18 - lngHour) / 24) for sunset  */
        double tRise = dayNumber + ((6.0 - lngHour) / 24);
        double tSet = dayNumber + ((18.0 - lngHour) / 24);

        /*  M = (0.9856 x t) - 3.289  */
        double sun_mn = 0.9856 * tRise - 3.289;
        double ss_sun_mn = 0.9856 * tSet - 3.289;

        /*   L = M + (1.916 x sin (M)) + (0.020 x sin (2 x M)) + 282.634  */
        double st_sun_tl = sun_mn + (1.916 * Math.sin (deg2rad (sun_mn))) + (0.020 * Math.sin (deg2rad (2 * sun_mn))) + 282.634;
        double ss_sun_tl = ss_sun_mn + (1.916 * Math.sin (deg2rad (ss_sun_mn))) + (0.020 * Math.sin (deg2rad (2 * ss_sun_mn))) + 282.634;

        double sun_tl = fmod(st_sun_tl, 360.0);
        if (st_sun_tl < 0) sun_tl += 360.0;
        double ss_tl = fmod(ss_sun_tl, 360.0);
        if (ss_sun_tl < 0) ss_tl += 360.0;

        /*   RA = atan (0.91764 x tan (L))  */
        double ra = rad2deg(Math.atan(Math.tan(deg2rad(sun_tl)) * 0.91764));
        double ss_ra = rad2deg(Math.atan(Math.tan(deg2rad(ss_tl)) * 0.91764));

        /* RA = RA + (90 x floor (L/90)) - (90 x floor (RA/90))  */
        double sun_ra = fmod(ra, 360.0);
        if (ra < 0) sun_ra += 360.0;
        sun_ra += (Math.floor(sun_tl / 90) * 90.0) - (Math.floor(sun_ra / 90) * 90.0);

        double ss_sun_ra = fmod(ss_ra, 360.0);
        if (ss_ra < 0) ss_sun_ra += 360.0;
        ss_sun_ra += (Math.floor(ss_tl / 90) * 90.0) - (Math.floor(ss_sun_ra / 90) * 90.0);

        /* sinDec = 0.39782 x sin (L), cosDec = cos (asin (sinDec))  */
        double sin_dec = Math.sin(deg2rad(sun_tl)) * 0.39782;
        double ss_sin_dec = Math.sin(deg2rad(ss_tl)) * 0.39782;
        double cos_dec = Math.cos(Math.asin(sin_dec));
        double ss_cos_dec = Math.cos(Math.asin(ss_sin_dec));

        //****************************************************************************
        // hour_angle   = (cos zenith - (sin Declination * sin latitude)) / (cos Declination * cos latitude)
        //****************************************************************************

        double hour_angle = (Math.cos(zenith) - (sin_dec * Math.sin(radLatitude))) / (cos_dec * Math.cos(radLatitude));
        double ss_hour_angle = (Math.cos(zenith) - (ss_sin_dec * Math.sin(radLatitude))) / (ss_cos_dec * Math.cos(radLatitude));

        /* Convert radian to degree; sunrise uses 360 - acos (cosH) */
        hour_angle = 360 - rad2deg (Math.acos(hour_angle));
        ss_hour_angle = rad2deg (Math.acos(ss_hour_angle));

        /* UT = H/15 + RA/15 - (0.06571 x t) - 6.622 - lngHour */
        double Rise_lng_hr = ((hour_angle / 15.0) + (sun_ra / 15.0)) - (tRise * 0.06571) - 6.622 - lngHour;
        double Set_lng_hr = ((ss_hour_angle / 15.0) + (ss_sun_ra / 15.0)) - (tSet * 0.06571) - 6.622 - lngHour;

        double localSunrsTime = (Rise_lng_hr > 0) ? fmod(Rise_lng_hr, 24) : fmod(Rise_lng_hr, 24) + 24;
        double localSunsetTime = (Set_lng_hr >= 0) ? fmod(Set_lng_hr, 24) : fmod(Set_lng_hr, 24) + 24;

        localSunsetTime += localOffset;

        localSunsetTime = fmod(localSunsetTime, 24);

        return localSunsetTime;
    }

    /**
     * Reads the kernel ARP table and returns the first whitespace-separated field of every line
     * with at least four fields. Any read error is printed, and the entries gathered so far are
     * returned, so an unreadable file gives an empty list.
     */
    public static ArrayList<String> getConnectedDevices()
    {
        ArrayList<String> connectedDevices = new ArrayList<String>();

        BufferedReader br = null;
        String line;

        try
        {
            br = new BufferedReader(new FileReader("/proc/net/arp"));

            while ((line = br.readLine()) != null)
            {
                // " +" splits on runs of spaces, so the aligned columns of the table do not
                // produce empty fields.
                String[] splitted = line.split(" +");
                if (splitted != null && splitted.length >= 4)
                {
                    String ip = splitted[0];
                    connectedDevices.add(ip);
                }
            }
            br.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return connectedDevices;
    }

    /**
     * Inverse of Serialize: String.split drops trailing empty strings, so "a/b/" gives {"a","b"}.
     * An element containing '/' splits into several, and "" gives a single empty element.
     */
    static String[] DeSerialize(String file_name)
    {
        return file_name.split("/");
    }

    /**
     * Joins the elements with a '/' after each one, including the last, so {"a","b"} becomes
     * "a/b/" and an empty array becomes "".
     */
    static String Serialize(String[] str_list)
    {
        String ret = "";
        for (String file : str_list)
        {
            ret += file + "/";
        }
        return ret;
    }

    /**
     * Sends a blocking HTTP request with a bearer token and returns the response body as one
     * string. Line breaks are removed, which is harmless for the JSON callers. It returns null
     * when the token is null or "empty", and on any exception. A non-2xx status makes
     * getInputStream throw, so error responses also give null. POST sends a multipart body that
     * has only an opening and a closing boundary and no parts.
     */
    static String UrlWithToken(String uri, String accessToken, String method)
    {
        if (accessToken == null) return null;
        if (accessToken.equals("empty")) return null;

        try
        {
            final String ENCODE = "UTF-8";
            URL url = new URL(uri);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept-Charset", ENCODE);
            if (accessToken != null)
                conn.setRequestProperty("Authorization", "Bearer " + accessToken);

            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String boundary = "*****";
            DataOutputStream outputStream = null;
            if (method.equals("POST"))
            {
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                outputStream = new DataOutputStream(conn.getOutputStream());

                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(lineEnd);

                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            }

            // getResponseCode sends the request and waits for the status line, which is why the
            // POST body has to be written before this call.
            int serverResponseCode = conn.getResponseCode();
            String serverResponseMessage = conn.getResponseMessage();
            Log.i("uploadFile", "HTTP Response is : "+ serverResponseMessage + ": " + serverResponseCode);

            if (method.equals("POST"))
            {
                outputStream.flush();
                outputStream.close();
            }

            /* Get Response */
            InputStream is = conn.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(is, "UTF-8");
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line;
            String page = "";
            while ((line = reader.readLine()) != null)
            {
                // Lines are joined with nothing between them, so a multi-line body collapses into
                // one line.
                page += line;
            }
            reader.close();
            conn.disconnect();

            return page;
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            Log.e("Upload file to server", "error: " + e.getMessage(), e);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null for a null or "empty" uri. Otherwise the array starts with "empty", followed by
     * each items[i].sceneName in order. Items named A and B give {"empty","A","B"}. A failed
     * request or a parse error returns whatever was gathered, so the result holds at least
     * "empty".
     */
    static String[] GetAutomationList(String uri, String accessToken)
    {
        if (uri == null) return null;
        if ("empty".equals(uri))
        {
            return null;
        }

        ArrayList<String> ret = new ArrayList<String>();
        ret.add("empty");

        String response = SUtil.UrlWithToken(uri, accessToken, "GET");
        if (response == null)
        {
            return  ret.toArray(new String[ret.size()]);
        }

        JSONParser parser = new JSONParser();

        try
        {
            /* build JSON object */
            JSONObject jObj = (JSONObject)parser.parse(new StringReader(response));

            // A response without "items" leaves only the leading "empty"; an element without
            // sceneName adds null.
            JSONArray devArray = (JSONArray) jObj.get("items");
            if (devArray != null)
            {
                for (int i = 0; i < devArray.size(); i++)
                {
                    JSONObject jsonobject = (JSONObject) devArray.get(i);

                    // idList
                    String info = (String) jsonobject.get("sceneName");
                    ret.add(info);
                }
            }
        }
        catch(Exception e)
        {
        }

        return ret.toArray(new String[ret.size()]);
    }

    /**
     * Fetches the scene list and, for each item whose sceneName equals name, POSTs to uri +
     * sceneId + "/execute". It stops at the first POST that returns a body. The uri must end so
     * that the id appends cleanly: a base ending in '/' plus id 42 gives ".../42/execute". Returns
     * false when nothing matches, a request fails, or parsing throws.
     */
    public static boolean RunAutomation(String name, String uri, String accessToken)
    {
        if (uri != null)
        {
            String response = UrlWithToken(uri, accessToken, "GET");
            if (response != null)
            {
                JSONParser parser = new JSONParser();

                try
                {
                    /* build JSON object */
                    JSONObject jObj = (JSONObject)parser.parse(new StringReader(response));

                    JSONArray devArray = (JSONArray) jObj.get("items");
                    if (devArray != null)
                    {
                        for (int i = 0; i < devArray.size(); i++)
                        {
                            JSONObject jsonobject = (JSONObject) devArray.get(i);

                            // idList
                            String info = (String) jsonobject.get("sceneName");
                            // An item without sceneName throws here, and the outer catch ends the
                            // search with false, skipping any later matching items.
                            if (info.equals(name) == false) continue;

                            info = (String) jsonobject.get("sceneId");

                            String response2 = SUtil.UrlWithToken(uri + info.toString() + "/execute", accessToken, "POST");
                            if (response2 != null)
                            {
                                return true;
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                }
            }
        }

        return false;
    }

    /**
     * Calls WifiManager's isWifiApEnabled by reflection, because the method is not in the public
     * SDK. Any failure, including a missing method or a blocked hidden API, is swallowed and gives
     * false.
     */
    public static boolean isSharingWiFi(Context context)
    {
        try
        {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Method method = manager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean)method.invoke(manager);
        } catch (Throwable ignored)
        {
        }
        return false;
    }

    /**
     * True only when an adapter exists, it is enabled, and the HEADSET profile reports
     * STATE_CONNECTED or STATE_AUDIO_CONNECTED; a device without Bluetooth gives false.
     */
    public static boolean isBluetoothHeadsetConnected(Context context)
    {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
                && (mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET)
                == BluetoothHeadset.STATE_CONNECTED || mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET)
                == BluetoothHeadset.STATE_AUDIO_CONNECTED);
    }

    /**
     * Returns the user-visible label of an installed package, or null when the package is not
     * found (the exception is printed).
     */
    public static String GetAppNameFromPkgName(Context context, String Packagename)
    {
        try
        {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo ai = packageManager.getApplicationInfo(Packagename, PackageManager.GET_META_DATA);
            return (String) packageManager.getApplicationLabel(ai);
        }
        catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only when there is an active network of type WIFI or MOBILE; other types such as
     * Ethernet, and having no active network, give false.
     */
    public static boolean GetConnectivityStatus(Context context)
    {
        boolean ret = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork)
        {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) return true;
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) return true;
        }

        return ret;
    }

    /**
     * Sets up three stored rectangles: main, media and camera. Each is filled only when all four
     * of its values are 0, or when force is true. In landscape (width greater than height) main
     * gets the left half and media and camera the right half. In portrait main gets the top half
     * and the others the bottom half. Example: a 2000x1200 display with a 50-pixel status bar
     * gives height 1150, so main is (0,0,1000,1150) and media is (1000,0,1000,1150).
     */
    public static void MultiWindowPosInit(Context context, SharedPreferences settings, boolean force)
    {
        int xMultiWindow = settings.getInt("xMainWindow", 0);
        int yMultiWindow = settings.getInt("yMainWindow", 0);
        int wMultiWindow = settings.getInt("wMainWindow", 0);
        int hMultiWindow = settings.getInt("hMainWindow", 0);

        // The all-zero test is what marks a rectangle as never set; a rectangle saved as (0,0,0,0)
        // on purpose is overwritten.
        if (((xMultiWindow == 0) && (yMultiWindow == 0) && (wMultiWindow == 0) && (hMultiWindow == 0)) || force)
        {
            int w = 0;
            int h = 0;

            if (GetScreenWidth(context) > GetScreenHeight(context))
            {
                w = GetScreenWidth(context) / 2;
                h = GetScreenHeight(context);
            }
            else
            {
                w = GetScreenWidth(context);
                h = GetScreenHeight(context) / 2;
            }

            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("xMainWindow", 0);
            editor.putInt("yMainWindow", 0);
            editor.putInt("hMainWindow", h);
            editor.putInt("wMainWindow", w);
            editor.commit();
        }

        xMultiWindow = settings.getInt("xMediaWindow", 0);
        yMultiWindow = settings.getInt("yMediaWindow", 0);
        wMultiWindow = settings.getInt("wMediaWindow", 0);
        hMultiWindow = settings.getInt("hMediaWindow", 0);

        if (((xMultiWindow == 0) && (yMultiWindow == 0) && (wMultiWindow == 0) && (hMultiWindow == 0)) || force)
        {
            int x = 0;
            int y = 0;
            int w = 0;
            int h = 0;

            if (GetScreenWidth(context) > GetScreenHeight(context))
            {
                x = GetScreenWidth(context) / 2;
                y = 0;
                w = GetScreenWidth(context) / 2;
                h = GetScreenHeight(context);
            }
            else
            {
                x = 0;
                y = GetScreenHeight(context) / 2;
                w = GetScreenWidth(context);
                h = GetScreenHeight(context) / 2;
            }

            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("xMediaWindow", x);
            editor.putInt("yMediaWindow", y);
            editor.putInt("hMediaWindow", h);
            editor.putInt("wMediaWindow", w);
            editor.commit();
        }

        xMultiWindow = settings.getInt("xCameraWindow", 0);
        yMultiWindow = settings.getInt("yCameraWindow", 0);
        wMultiWindow = settings.getInt("wCameraWindow", 0);
        hMultiWindow = settings.getInt("hCameraWindow", 0);

        if (((xMultiWindow == 0) && (yMultiWindow == 0) && (wMultiWindow == 0) && (hMultiWindow == 0)) || force)
        {
            int x = 0;
            int y = 0;
            int w = 0;
            int h = 0;

            if (GetScreenWidth(context) > GetScreenHeight(context))
            {
                x = GetScreenWidth(context) / 2;
                y = 0;
                w = GetScreenWidth(context) / 2;
                h = GetScreenHeight(context);
            }
            else
            {
                x = 0;
                y = GetScreenHeight(context) / 2;
                w = GetScreenWidth(context);
                h = GetScreenHeight(context) / 2;
            }

            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("xCameraWindow", x);
            editor.putInt("yCameraWindow", y);
            editor.putInt("hCameraWindow", h);
            editor.putInt("wCameraWindow", w);
            editor.commit();
        }
    }

    public static ActivityOptions GetActivityOptions(Context context)
    {
        ActivityOptions options = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            ActivityOptions activityOptions = ActivityOptions.makeBasic();
            try
            {
                // The method is looked up by reflection, since it is not in the public SDK. If it
                // is missing or blocked, the plain basic options are returned and the launch uses
                // the default windowing mode.
                ActivityOptions.class.getMethod("setLaunchWindowingMode", int.class).invoke(activityOptions, 5); // WINDOWING_MODE_FREEFORM
            } catch (Exception e)
            {
                // no op
            }
            options = activityOptions;
        }
        return options;
    }

    public static int GetScreenWidth(Context context)
    {
        // Uses the current resources' display metrics, so the value follows the orientation at
        // call time.
        return context.getResources().getDisplayMetrics().widthPixels;
    }


    /**
     * Reads the framework's status_bar_height dimension in pixels. getIdentifier returns 0 when it
     * is not found, and then the height defaults to 24, a raw pixel count that is not scaled by
     * density.
     */
    public static int GetStatusBarHeight(Context context)
    {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        else
        {
            result = 24;
        }
        return result;
    }

    public static int GetScreenHeight(Context context)
    {
        // Usable height leaves out the status bar, so every layout that uses this helper starts
        // below the status bar.
        return context.getResources().getDisplayMetrics().heightPixels - GetStatusBarHeight(context);
    }

    /**
     * Mutable int box, so a callee or inner class can change a value the caller still holds.
     */
    static class RefInt
    {
        int value;

        public RefInt(int input)
        {
            value = input;
        }

        public void Set(int input)
        {
            value = input;
        }

        public int Get()
        {
            return value;
        }
    }

    /**
     * Turns each file name into a display line such as "Y.M.D h<time1>m<time2>". It splits the
     * first five underscore-separated fields, so "Y_M_D_h_m_rest" gives year Y through minutes m.
     * A name with fewer than five underscores makes substring throw outside the try. The comment
     * comes from the file's last line containing '|': the text after the first '|', on a new line.
     * A missing or unreadable file leaves the comment empty.
     */
    public static ArrayList MakeNameList(Context context, ArrayList data)
    {
        ArrayList list = new ArrayList();

        for (Object entry : data)
        {
            String strEntry = entry.toString();
            int pos = strEntry.indexOf("_");
            String year = strEntry.substring(0, pos);
            pos++;
            int pos2 = strEntry.indexOf("_", pos);
            String month = strEntry.substring(pos, pos2);
            pos2++;
            int pos3 = strEntry.indexOf("_", pos2);
            String day = strEntry.substring(pos2, pos3);
            pos3++;
            int pos4 = strEntry.indexOf("_", pos3);
            String hour = strEntry.substring(pos3, pos4);
            pos4++;
            int pos5 = strEntry.indexOf("_", pos4);
            String minutes = strEntry.substring(pos4, pos5);

            String comment = "";

            // The file is looked up in the PREFS_DIR folder under the app's external Downloads
            // directory, using the entry's own text as the file name.
            String file_path = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + PREFS_DIR + File.separator + entry;

            // Read str from shared file_path.
            BufferedReader infile = null;
            try
            {
                String line = "";

                infile = new BufferedReader(new FileReader(file_path));

                while ((line = infile.readLine()) != null)
                {
                    if (line != null)
                    {
                        pos = line.indexOf("|");
                        if (pos != -1)
                        {
                            // Later matching lines overwrite earlier ones, so only the last '|'
                            // line supplies the comment.
                            comment = "\n" + line.substring(pos + 1);
                        }
                    }
                }
                infile.close();
            }
            catch (Exception e)
            {

            }

            // The time unit words come from string resources, so the line follows the device
            // language while the date parts keep the file name's digits.
            list.add("" + year + "." + month + "." + day + " " + hour + context.getString(R.string.tts_time_1) + minutes + context.getString(R.string.tts_time_2) + comment);
        }

        return list;
    }
    /**
     * Lists the names of the ".sgl" files in the PREFS_DIR folder and sorts them in reverse
     * lexicographic order, so with fixed-width numeric prefixes the largest prefix comes first. A
     * missing folder makes listFiles return null, and an empty list is returned.
     */
    public static ArrayList MakeLocationList(Context context)
    {
        ArrayList list = new ArrayList();
        String strPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + PREFS_DIR;
        File file = new File(strPath);
        File listFile[] = file.listFiles(new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                // Requiring the last '.' past index 0 excludes a bare ".sgl" file; the extension
                // compare is case-sensitive, so ".SGL" is not listed.
                if (name.lastIndexOf('.') > 0)
                {
                    // get last index for '.' char
                    int lastIndex = name.lastIndexOf('.');

                    // get extension
                    String str = name.substring(lastIndex);

                    // match path name extension
                    if (str.equals(".sgl"))
                    {
                        return true;
                    }
                }

                return false;
            }
        });

        if (listFile == null) return list;

        for (int i = 0; i < listFile.length; i++)
        {
            list.add(listFile[i].getName());
        }

        java.util.Collections.sort(list, java.util.Collections.reverseOrder());

        return list;
    }
}
