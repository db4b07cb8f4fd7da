/*
 * Handles broadcasts identified by their "type" extra. Every "onAction…Finished" type adds one to
 * a running count, and the type then chooses a follow-up: launching an app, toggling the ride
 * state, speaking a message through SService, or marking GPS loss. The class also keeps a static
 * screen-on flag, which SService's screen receiver sets. It runs the auto-scroll as a main-thread
 * Runnable that posts itself again and scrolls through SAccessibilityService. Only one scroll loop
 * runs at a time, because starting one removes the previous loop's pending tick.
 */
package com.selronor.lexi_bike;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Takes the actions the screens and the GPS hand on when they finish, keeps the screen state that
 * SService follows, and drives the auto-scroll.
 */
public class SBroadReceiver extends BroadcastReceiver {
    /**
     * Sent only to this app's own package once a ride ends.
     */
    private static final String ACTION_CLEANUP = "com.selronor.lexi_bike.action.forceExit";

    /**
     * Starts true; SService sets it on screen off, screen on and unlock.
     */
    private static boolean mFlagScreen = true;

    /**
     * The main looper runs the ticks on the UI thread and lets removeCallbacks find a tick left
     * pending by an earlier call.
     */
    private static final Handler mScrollHandler = new Handler(Looper.getMainLooper());
    /**
     * The loop's current Runnable, or null once the loop has stopped itself.
     */
    private static Runnable mScrollTick = null;

    public static boolean FlagScreen() {
        return mFlagScreen;
    }

    public static void SetFlagScreen(boolean flag) {
        mFlagScreen = flag;
    }

    /** Milliseconds between two scrolls: the greater the speed's magnitude, the shorter. */
    static long ScrollInterval(int speed) {
        // For example, speed 1 gives 3000 ms, 4 gives 750, and -2 gives 1500. Speed 0 is treated
        // as 1, giving 3000. Speed 100 gives 30, which is raised to the 100 ms floor.
        return Math.max(100, 3000 / Math.max(1, Math.abs(speed)));
    }

    /**
     * Scrolls the active window until "onAutoScroll" turns false. Each tick reads "onAutoScroll"
     * and "autoScrollSpeed" anew: forward for a positive speed, backward for a negative one.
     */
    public static void autoScroll(Context ctx, String className) {
        final SharedPreferences settings = ctx.getSharedPreferences(SUtil.PREFS_NAME, Context.MODE_PRIVATE);
        // Removing the pending tick keeps a second call from running two loops side by side.
        if (mScrollTick != null) mScrollHandler.removeCallbacks(mScrollTick);
        mScrollTick = new Runnable() {
            @Override
            public void run() {
                // The flag is checked on each tick, so turning it off stops the loop at most one
                // interval later.
                if (!settings.getBoolean("onAutoScroll", false)) {
                    mScrollTick = null;
                    return;
                }
                int speed = settings.getInt("autoScrollSpeed", 1);
                // Speed 0 does not scroll but keeps ticking every 3000 ms, so a later speed change
                // still takes effect.
                if (speed != 0) SAccessibilityService.ScrollActiveWindow(speed > 0);
                // The tick posts itself again even when no window could be scrolled.
                mScrollHandler.postDelayed(this, ScrollInterval(speed));
            }
        };
        // The first tick runs without a delay.
        mScrollHandler.post(mScrollTick);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        if (type == null) return;

        SharedPreferences settings = context.getSharedPreferences(SUtil.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // For example, "onAction4Finished" is counted, while "onActionGPSSignalLost" has no
        // "Finished" and is not.
        if (type.startsWith("onAction") && type.contains("Finished")) {
            editor.putLong("totalActionCount", settings.getLong("totalActionCount", 0) + 1);
        }
        switch (type) {
            case "onAction3Finished": {
                String pkg = intent.getStringExtra("pkg");
                // A missing or "empty" package falls back to "startupPkg". If no launch intent is
                // found, nothing starts.
                if (pkg == null || pkg.equals("empty")) pkg = settings.getString("startupPkg", "empty");
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkg);
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launch);
                }
                break;
            }
            case "onAction4Finished": {
                // Each call flips "biked", and "connected" always takes the same value.
                boolean ride = !settings.getBoolean("biked", false);
                editor.putBoolean("biked", ride);
                editor.putBoolean("connected", ride);
                break;
            }
            case "onAction5Finished":
                editor.putBoolean("biked", false);
                editor.putBoolean("connected", false);
                context.sendBroadcast(new Intent(ACTION_CLEANUP).setPackage(context.getPackageName()));
                break;
            case "onSMA":
                // SpeakWithTTS ignores a null message.
                SService.SpeakWithTTS(intent.getStringExtra("msg"), context, null);
                break;
            case "onActionGPSSignalLost":
                editor.putBoolean("inTunnel", true);
                break;
            case "onActionGPSSignalOn":
            case "onActionGPSSignalFirstFix":
                editor.putBoolean("inTunnel", false);
                break;
        }
        // One commit stores the count together with this case's writes. It runs even for types
        // that changed nothing.
        editor.commit();
    }
}
