package com.selronor.lexi_bike;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The background part: it speaks, shows cautions, keeps the one overlay window (SAirView) that
 * the settings ask for and keeps the market actions. Every static member is harmless while the
 * service is not running.
 */
public class SService extends Service {
    /** Air menu type 3 is paid; a user without it gets this many free days from its first use. */
    private static final int FREE_AIR_MENU_DAYS = 14;

    private static Context mContext = null;
    private static SAirView mAirView = null;
    private static int mAirViewType = -1;

    private static TextToSpeech mTTS = null;
    private static boolean mTTSReady = false;
    private static final List<String> mPendingSpeech = new ArrayList<String>();

    /** Follows the screen state only; the reports go to the manifest's SBroadReceiver. */
    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) SBroadReceiver.SetFlagScreen(false);
            else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) SBroadReceiver.SetFlagScreen(true);
        }
    };

    public static void SpeakWithTTS(String text, Context ctx, String utteranceId) {
        if (text == null || ctx == null) return;
        if (mTTS == null) {
            mTTS = new TextToSpeech(ctx.getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status != TextToSpeech.SUCCESS) return;
                    mTTSReady = true;
                    for (String pending : mPendingSpeech) {
                        mTTS.speak(pending, TextToSpeech.QUEUE_ADD, null, null);
                    }
                    mPendingSpeech.clear();
                }
            });
        }
        if (mTTSReady) {
            mTTS.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId);
        } else {
            mPendingSpeech.add(text);
        }
    }

    /** Shows a caution: in an open air menu's message line, and as a toast. */
    public static void ShowCautionMsg(String message, String title) {
        if (mContext == null) return;
        SharedPreferences.Editor editor = mContext.getSharedPreferences(SUtil.PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("airMessage", message);
        editor.putLong("airMessageTime", System.currentTimeMillis());
        editor.commit();
        if (mAirView != null && mAirViewType == 301) mAirView.Update();
        Toast.makeText(mContext, title + "\n" + message, Toast.LENGTH_LONG).show();
    }

    /** Closes the open overlay window when it is of the given type. */
    private static void _turnOff(int type) {
        if (mAirView == null || mAirViewType != type) return;
        mAirView.FinishWindow();
        mAirView = null;
        mAirViewType = -1;
    }

    public static void AirMenuTurnOff() {
        _turnOff(301);
    }

    public static void AirExitTurnOff() {
        _turnOff(1);
    }

    public static void AirControlTurnOff() {
        _turnOff(101);
    }

    public static void AirCancelTurnOff() {
        _turnOff(201);
    }

    /** The popup camera was closed. */
    public static void AirCameraTurnOff() {
        SAirFront.mShowing = false;
    }

    public static int GetVolume() {
        if (mContext == null) return 0;
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        return am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static void SetVolume(int vol) {
        if (mContext == null) return;
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_SHOW_UI);
    }

    /** The file that keeps one entry of a market action slot. */
    static File MarketActionFile(Context ctx, int slot, int entry) {
        return new File(ctx.getFilesDir(), "marketAction" + slot + "_" + entry);
    }

    /**
     * Keeps the slot's three entries as files, off the main thread: an http(s) entry is downloaded
     * and its body kept, any other entry is kept as written. Records when the slot was last put to use.
     */
    public static void SaveMarketAction(final int slot, String a, String b, String c) {
        final Context ctx = mContext;
        if (ctx == null) return;
        ctx.getSharedPreferences(SUtil.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong("doneFreeMarketAction" + slot + "Time", System.currentTimeMillis()).commit();
        final String[] entries = { a, b, c };
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < entries.length; i++) {
                    String entry = entries[i] == null ? "" : entries[i];
                    try {
                        byte[] body = entry.startsWith("http://") || entry.startsWith("https://")
                                ? _download(entry) : entry.getBytes("UTF-8");
                        OutputStream out = new FileOutputStream(MarketActionFile(ctx, slot, i));
                        out.write(body);
                        out.close();
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
    }

    private static byte[] _download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) body.write(buffer, 0, n);
        in.close();
        connection.disconnect();
        return body.toByteArray();
    }

    public static void DeleteMarketAction(int slot) {
        if (mContext == null) return;
        for (int i = 0; i < 3; i++) MarketActionFile(mContext, slot, i).delete();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(mScreenReceiver, filter);
    }

    /**
     * Keeps the one overlay window the settings ask for, when overlays are allowed: a window of
     * another type, or one no longer asked for, is closed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))
            return START_STICKY;
        SharedPreferences settings = getSharedPreferences(SUtil.PREFS_NAME, Context.MODE_PRIVATE);
        int type = -1;
        if (settings.getBoolean("onAirMenu", false)) {
            type = 301;
            if (settings.getInt("onAirMenuType", 0) == 3 && !settings.getBoolean("airMenuUser", false)
                    && settings.getLong("finishAirMenuTime", 0) == 0) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong("finishAirMenuTime", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(FREE_AIR_MENU_DAYS));
                editor.commit();
            }
        } else if (settings.getBoolean("onAirButton", false)) {
            type = 0;
        } else if (settings.getBoolean("onExitButton", false)) {
            type = 1;
        }
        if (mAirView != null && (mAirViewType != type || !mAirView.FlagOpen())) _turnOff(mAirViewType);
        if (type == -1 || mAirView != null) return START_STICKY;
        mAirView = new SAirView(mContext, type);
        mAirViewType = type;
        mAirView.OpenWindow();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mScreenReceiver);
        _turnOff(mAirViewType);
        mContext = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
