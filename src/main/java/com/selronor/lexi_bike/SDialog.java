/*
 * Runs as a short-lived screen over the lock screen that reads the "type" extra in onCreate and
 * picks one flow: timed banner and rewarded ads, a power-off prompt with a 30 s timeout, an app
 * picker, an accessibility settings prompt, a spoken message, a clipboard capture or a hand-off to
 * SAirFront. Many flows end in a loop on the main looper that re-checks isScreenOn every 700 ms
 * and, once it returns true, sends an ordered broadcast to SBroadReceiver naming the finished
 * action, then closes the activity. State that outlives one launch sits in static fields.
 * mSettings is read by every helper, so onCreate must set it before they run. _onRewardAd holds
 * the loops back while a reward is in progress, and _next carries the offline result of a showAd
 * launch to a later showAdNext launch. A reward, from a watched ad or a visited page, stores an
 * expiry in "rewardTime" that later launches compare with the clock to shorten the ad wait.
 */
package com.selronor.lexi_bike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Each instance serves one launch, but the static fields below are shared by all instances, so a
 * launch can see _next, _rewardedAd and the flags left by an earlier one.
 */
public class SDialog extends Activity {
    /**
     * Actions set on the broadcasts this activity sends to SBroadReceiver; ACTION_CLEANUP is the
     * only one it registers to receive, in onCreate.
     */
    private static final String ACTION_KEY1_CLICK = "com.selronor.lexi_bike.action.KEY1_CLICK";
    private static final String ACTION_AUTO0_FINISH = "com.selronor.lexi_bike.action.AUTO0_FINISH";
    private static final String ACTION_AUTO1_FINISH = "com.selronor.lexi_bike.action.AUTO1_FINISH";
    private static final String ACTION_CLEANUP = "com.selronor.lexi_bike.action.forceExit";

    /**
     * True while a rewarded ad or the reward web page is in use. The loops in _finish, _init,
     * _init2, _init4 and _initNext re-post themselves every 700 ms without checking the screen
     * while it is set. onCreate clears it at each launch that carries extras, so a stale true from
     * an earlier instance cannot stall them.
     */
    private static boolean _onRewardAd = false;
    /**
     * Set in onCreate before the type switch; the helpers read it with no null check, so none of
     * them may run before onCreate has assigned it.
     */
    private static SharedPreferences mSettings = null;
    /**
     * Builder of the dialog currently shown; _modifyButton and the checkpermission positive button
     * create new dialogs from the same builder, so buttons set earlier stay on those dialogs.
     */
    AlertDialog.Builder mBuilder2 = null;
    /**
     * Banner views looked up in _showAd; being static, they keep pointing at the views of the last
     * instance that called it.
     */
    static AdView mAdView = null;
    static AdView mAdView2 = null;
    static AdView mAdView3 = null;
    static AdView mAdView4 = null;
    /**
     * Filled by the load callback in _showReward and reset to null when a load fails; the button's
     * click listener shows the ad only when this is non-null.
     */
    private static RewardedAd _rewardedAd = null;
    /**
     * Set by the showAd case to true when SUtil.GetConnectivityStatus returns false; the
     * showAdNext case reads it in a later launch, so that pair depends on showAd having run first
     * in the same process.
     */
    private static boolean _next = false;
    /**
     * Becomes true when a reward is granted. It makes the cleanup receiver finish the activity and
     * makes _init2 wait _wantfinishTime before broadcasting.
     */
    private boolean _wantfinish = false;
    /**
     * Wait in milliseconds used by _init2 after a reward; the 3000 default is replaced by the
     * "wantfinishTime" setting when an ad reward is earned.
     */
    private int _wantfinishTime = 3000;

    /**
     * Set when a dialog button is used; the delayed runnables of wakeup3 and multi read it to
     * decide whether the user already acted.
     */
    static boolean modified;
    /**
     * Set when a row of the multi dialog is picked, so its timeout does not also send the "empty"
     * package broadcast.
     */
    static boolean selected;
    /**
     * Flipped by the neutral button in _modifyButton.
     */
    static boolean playMusic;
    /**
     * The most recently created instance; used as the Activity that shows the rewarded ad and as
     * the context for toasts and the settings intent.
     */
    static Activity mAct = null;
    /**
     * Package names loaded from "appList" in the multi case, compacted so index i matches row i of
     * mSubList.
     */
    String[] list;
    CharSequence[] mSubList;

    /**
     * Registered in onCreate for ACTION_CLEANUP and removed in onDestroy. A cleanup broadcast
     * closes the activity only after a reward has set _wantfinish; otherwise it is ignored.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(_wantfinish) finish();
        }
    };

    /**
     * Looks up the package through PackageManager and returns its label cast to String. A package
     * that is not installed, or any other exception, including a label that is a CharSequence but
     * not a String, gives null. The multi case uses null to drop a package from the list.
     */
    public static String getAppNameFromPkgName(Context context, String Packagename) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInformation = packageManager.getApplicationInfo(Packagename, PackageManager.GET_META_DATA);
            return (String) packageManager.getApplicationLabel(applicationInformation);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true only when the power manager reports the screen on, SBroadReceiver.FlagScreen()
     * is true and the keyguard is not in restricted input mode. When the screen is off, or it is
     * on but locked with the flag set, it also starts the home screen as a new task before
     * returning false. When the screen is on and the flag is false, it returns false without
     * starting anything. The polling loops call it every 700 ms, so the home intent can be sent on
     * each poll.
     */
    public boolean isScreenOn(Context context) {
        boolean b;
        PowerManager pm=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
        b = pm.isScreenOn();
        if (b) {
            if (SBroadReceiver.FlagScreen()) {
                // The keyguard service comes from this activity, while the power service came from
                // the passed context.
                KeyguardManager kem = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if (kem.inKeyguardRestrictedInputMode()) {
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(homeIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Even when the home intent starts, the caller gets false and keeps polling
                    // until the lock is gone.
                    b = false;
                }
            } else {
                b = false;
            }
        } else {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(homeIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            b = false;
        }
        return b;
    }

    /**
     * Reads a list stored as a count under key + "_size" and items under key + "_0" to key +
     * "_(size-1)". For example "appList_size" = 2 reads "appList_0" and "appList_1". A missing
     * item comes back as null in the array. A missing or non-positive count returns null, never an
     * empty array.
     */
    public String[] _loadArray(String key, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SLexiPrefsFile", MODE_PRIVATE);
        int size = prefs.getInt(key + "_size", 0);
        if (size <= 0) return null;
        String array[] = new String[size];
        for (int i = 0; i < size; i++)
            array[i] = prefs.getString(key + "_" + i, null);
        return array;
    }

    /**
     * Offers a reward through the buttonAds button and does nothing if the layout lacks it. The
     * reward length comes from "rewardDays" (default 3), and 0 turns the offer off. The label
     * becomes the "rewardAdString" text plus the count, for example "<text> 3 days". Type 0 loads
     * a rewarded ad and shows the button once it has loaded. Type 1 opens the reward page at once
     * and grants the reward by timer. Any other type only sets the label.
     */
    private void _showReward(int type) {
        AdRequest adRequest = null;
        final Button rewardButton = findViewById(R.id.buttonAds);
        if (rewardButton == null) return;
        // Final so the ad callbacks and the timer can use it after this method returns.
        final int day = mSettings.getInt("rewardDays", 3);
        if (day == 0) return;
        rewardButton.setText(mSettings.getString("rewardAdString", getString(R.string.help_text_80)) + " " + day + " days");
        switch (type) {
            case 0:
                adRequest = new AdRequest.Builder().build();
                // Loading is asynchronous. The button stays hidden, as _showAd left it, until
                // onAdLoaded makes it visible.
                RewardedAd.load(this,
                        getString(R.string.ad_banner_unit_05),
                        adRequest,
                        new RewardedAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                // After a failed load the button is never made visible, and a
                                // click could only reach the no-ad branch.
                                _rewardedAd = null;
                            }

                            @Override
                            public void onAdLoaded(RewardedAd rewardedAd) {
                                _rewardedAd = rewardedAd;
                                rewardButton.setVisibility(View.VISIBLE);
                            }
                        });
                rewardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Raising the flag before showing the ad makes every waiting loop pause
                        // until the dismiss callback, the reward callback or the else branch
                        // lowers it.
                        if (_rewardedAd != null) {
                            _onRewardAd = true;
                            if (_rewardedAd != null) {
                                // Closed with or without the reward, the waiting loops go on.
                                _rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        _onRewardAd = false;
                                    }
                                });
                                // The reward listener fires only when the ad network reports the
                                // reward; closing the ad early reaches only the dismiss callback
                                // above.
                                _rewardedAd.show(mAct, new OnUserEarnedRewardListener() {
                                    @Override
                                    public void onUserEarnedReward(RewardItem rewardItem) {
                                        int rewardAmount = rewardItem.getAmount();
                                        String rewardType = rewardItem.getType();
                                        // Expiry is now plus the reward days; with day = 3 that is
                                        // now + 259,200,000 ms. onCreate compares "rewardTime"
                                        // with the clock to switch from "adTime" to the shorter
                                        // "rewardAdTime".
                                        long rewardTimeGap = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(day);

                                        SharedPreferences.Editor edit = mSettings.edit();
                                        edit.putLong("rewardTime", rewardTimeGap);
                                        // commit writes synchronously, so the new expiry is stored
                                        // before the flags below release the waiting loops.
                                        edit.commit();

                                        _wantfinishTime = mSettings.getInt("wantfinishTime", 3000);
                                        _onRewardAd = false;
                                        // _wantfinish lets the cleanup broadcast close the
                                        // activity and makes _init2 pause _wantfinishTime before
                                        // it broadcasts.
                                        _wantfinish = true;
                                    }
                                });
                            }
                        } else {
                            _onRewardAd = false;
                        }
                    }
                });
                break;
            case 1:
                // Without connectivity this type does nothing: no page, no flag, no timer.
                if (SUtil.GetConnectivityStatus(SDialog.mAct)) {
                    // The page address comes from the "rewardUrl" setting.
                    final String url = mSettings.getString("rewardUrl", "http://reward.example");
                    Toast.makeText(SDialog.mAct, SDialog.mAct.getString(R.string.help_text_82), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);

                    // The flag is raised only after the page is launched. The reward is granted by
                    // time alone: 60000 ms later the runnable stores the expiry and clears the
                    // flag, whatever happened on the page.
                    _onRewardAd = true;
                    final Handler handler = new Handler(Looper.getMainLooper());
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            long rewardTimeGap = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(day);

                            SharedPreferences.Editor edit = mSettings.edit();
                            edit.putLong("rewardTime", rewardTimeGap);
                            edit.commit();

                            _onRewardAd = false;
                            _wantfinish = true;
                        }
                    };
                    handler.postDelayed(runnable, 60000);
                }
                break;
        }
    }

    /**
     * Loads each banner present in the layout, with an AdMob network extras bundle that sets
     * "max_ad_content_rating" to "MA". adViewR and adViewR2 load only when "totalActionCount" is
     * over 200. textView31 shows "advStringStart" unless that equals the "empty" sentinel. The
     * reward button is hidden in both branches, and _showReward runs only when the count exceeds
     * "rewardCount" (default 410), showFlag is true and "rocketOn" is false. Example: count 500
     * with defaults and showFlag true calls _showReward("rewardType"); count 300 leaves it hidden
     * with no offer.
     */
    private void _showAd(boolean showFlag) {
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = null;
        if (mAdView != null) {
            Bundle extras = new Bundle();
            extras.putString("max_ad_content_rating", "MA");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
            mAdView.loadAd(adRequest);
        }
        mAdView2 = findViewById(R.id.adView2);
        if (mAdView2 != null) {
            Bundle extras = new Bundle();
            extras.putString("max_ad_content_rating", "MA");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
            mAdView2.loadAd(adRequest);
        }
        mAdView3 = findViewById(R.id.adViewR);
        // Read once for both the banner gate and the reward gate; a missing value counts as 0,
        // which passes neither.
        long totalActionCount = mSettings.getLong("totalActionCount", 0);
        if (mAdView3 != null && totalActionCount > 200) {
            Bundle extras = new Bundle();
            extras.putString("max_ad_content_rating", "MA");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
            mAdView3.loadAd(adRequest);
        }
        mAdView4 = findViewById(R.id.adViewR2);
        if (mAdView4 != null && totalActionCount > 200) {
            Bundle extras = new Bundle();
            extras.putString("max_ad_content_rating", "MA");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
            mAdView4.loadAd(adRequest);
        }
        final TextView mTextView31 = findViewById(R.id.textView31);
        if (mTextView31 != null) {
            String advStringStart = mSettings.getString("advStringStart", "empty");
            if (!advStringStart.equals("empty")) {
                mTextView31.setVisibility(View.VISIBLE);
                mTextView31.setText(advStringStart);
            } else {
                mTextView31.setVisibility(View.GONE);
            }
        }
        final Button rewardButton = findViewById(R.id.buttonAds);
        if (rewardButton != null) {
            int rewardCount = mSettings.getInt("rewardCount", 410);
            int type = mSettings.getInt("rewardType", 0);
            boolean rocketOn = mSettings.getBoolean("rocketOn", false);
            if (totalActionCount > rewardCount && showFlag && rocketOn == false) {
                // Hidden before _showReward so the button appears only when a rewarded ad has
                // actually loaded.
                rewardButton.setVisibility(View.GONE);
                _showReward(type);
            } else {
                rewardButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Waits for the screen and then reports ActionTypeString to SBroadReceiver with
     * ACTION_AUTO0_FINISH before closing. The first check runs 100 ms after the call and each
     * later one 700 ms after the last. A null context starts nothing and leaves the activity open.
     */
    private void _finish(final Context con, final String ActionTypeString) {
        if (con != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            final Runnable runnable = new Runnable() {
                // Belongs to this runnable, so the spoken and shown caution is given once per
                // wait, while isScreenOn may send the home intent on every poll.
                boolean _done = false;

                @Override
                public void run() {
                    // While a reward ad or reward page is open (_onRewardAd set), this loop only
                    // reschedules itself every 700 ms. The finish broadcast is held back until the
                    // reward callback, the closing of the ad, the 60 s reward timer or a click with
                    // no loaded ad clears the flag.
                    if (_onRewardAd) {
                        handler.postDelayed(this, 700);
                        return;
                    }
                    // Besides answering, this call may start the home screen when the screen is
                    // off or locked.
                    boolean result = isScreenOn(con);
                    if (result) {
                        SBroadReceiver.SetFlagScreen(true);
                        Intent intent = new Intent(con, SBroadReceiver.class);
                        intent.putExtra("type", ActionTypeString);
                        intent.setAction(ACTION_AUTO0_FINISH);
                        // Ordered broadcast to the explicit SBroadReceiver component with no
                        // permission; finish() follows at once, so nothing waits for a result.
                        SDialog.this.sendOrderedBroadcast(intent, null);
                        finish();
                    } else {
                        if (!_done) {
                            // Speech depends on "onVoiceGuidance" (default true); the caution
                            // message is shown either way.
                            if (mSettings.getBoolean("onVoiceGuidance", true)) {
                                SService.SpeakWithTTS(con.getString(R.string.help_text_6), con, null);
                            }
                            SService.ShowCautionMsg(con.getString(R.string.help_text_6), con.getString(R.string.help_text_21));
                            _done = true;
                        }
                        handler.postDelayed(this, 700);
                    }
                }
            };
            handler.postDelayed(runnable, 100);
        }
    }

    /**
     * Hands off to SAirFront.TurnOn and closes this screen at once, with no screen check or
     * broadcast.
     */
    private void _airfrontshow(Context ctx) {
        SAirFront.TurnOn(ctx);
        finish();
    }

    /**
     * Shows msg in textView31 after hiding buttonAds and textView2, which the layout must contain
     * since no null check is made. With the screen on at the first run, it speaks and shows the
     * message once and stops polling without finishing. With the screen off, it speaks once and
     * polls every 700 ms; when the screen comes on it speaks and shows the message again. This
     * loop does not wait on _onRewardAd.
     */
    private void _initMessage(final Context con, final String msg) {
        if (con != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            final Runnable runnable = new Runnable() {
                boolean _done = false;

                @Override
                public void run() {
                    final Button rewardButton = findViewById(R.id.buttonAds);
                    rewardButton.setVisibility(View.INVISIBLE);
                    final TextView mTextView21 = findViewById(R.id.textView2);
                    mTextView21.setVisibility(View.INVISIBLE);

                    final TextView mTextView31 = findViewById(R.id.textView31);
                    mTextView31.setText(msg);
                    mTextView31.setVisibility(View.VISIBLE);

                    boolean result = isScreenOn(con);
                    if (result) {
                        SService.SpeakWithTTS(msg, con, null);
                        SService.ShowCautionMsg(msg, con.getString(R.string.lost_text_2));
                    } else {
                        if (!_done) {
                            SService.SpeakWithTTS(msg, con, null);
                            SService.ShowCautionMsg(msg, con.getString(R.string.lost_text_2));
                            _done = true;
                        }
                        handler.postDelayed(this, 700);
                    }
                }
            };
            handler.postDelayed(runnable, 100);
        }
    }

    /**
     * Puts a neutral button on mBuilder2, which must already be built, then creates and shows a
     * new dialog. force false labels it "No Music"; a click sets modified and playMusic true,
     * dismisses, and reshows with force true. force true labels it "Music Play with <msgm>"; a
     * click sets playMusic false and goes back. Example: _modifyButton(false, "X") shows "No
     * Music", then "Music Play with X", then "No Music" again.
     */
    private void _modifyButton(boolean force, final String msgm) {
        String resultm = " with " + msgm;
        if (!force) {
            mBuilder2.setNeutralButton("No Music", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    modified = true;
                    playMusic = true;
                    dialog.dismiss();
                    _modifyButton(true, msgm);
                }
            });
        } else {
            mBuilder2.setNeutralButton("Music Play" + resultm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    modified = true;
                    playMusic = false;
                    dialog.dismiss();
                    _modifyButton(false, msgm);
                }
            });
        }
        Dialog mDialog = mBuilder2.create();
        // TYPE_APPLICATION keeps the dialog an ordinary window of this activity, so it shows over
        // the lock screen together with the activity.
        mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
        mDialog.show();
    }

    /**
     * Same wait as _finish, with the fixed type "onAction1Finished". It serves the wakeup and
     * showAd launches and the negative button of the permission dialog.
     */
    private void _init(final Context con) {
        if (con != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            final Runnable runnable = new Runnable() {
                boolean _done = false;

                @Override
                public void run() {
                    if (_onRewardAd) {
                        handler.postDelayed(this, 700);
                        return;
                    }
                    boolean result = isScreenOn(con);
                    if (result) {
                        SBroadReceiver.SetFlagScreen(true);
                        Intent intent = new Intent(con, SBroadReceiver.class);
                        intent.putExtra("type", "onAction1Finished");
                        intent.setAction(ACTION_AUTO0_FINISH);
                        SDialog.this.sendOrderedBroadcast(intent, null);
                        finish();
                    } else {
                        if (!_done) {
                            if (mSettings.getBoolean("onVoiceGuidance", true)) {
                                SService.SpeakWithTTS(con.getString(R.string.help_text_6), con, null);
                            }
                            SService.ShowCautionMsg(con.getString(R.string.help_text_6), con.getString(R.string.help_text_21));
                            _done = true;
                        }
                        handler.postDelayed(this, 700);
                    }
                }
            };
            handler.postDelayed(runnable, 100);
        }
    }

    /**
     * Like _init but reports "onAction2Finished" and speaks the caution without showing it. After
     * a reward (_wantfinish) it sleeps _wantfinishTime, 3000 ms by default, on the main thread
     * before broadcasting.
     */
    private void _init2(final Context con) {
        if (con != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            final Runnable runnable = new Runnable() {
                boolean _done = false;

                @Override
                public void run() {
                    if (_onRewardAd) {
                        handler.postDelayed(this, 700);
                        return;
                    }
                    boolean result = isScreenOn(con);
                    if (result) {
                        SBroadReceiver.SetFlagScreen(true);
                        if (_wantfinish) {
                            SystemClock.sleep(_wantfinishTime);
                        }
                        Intent intent = new Intent(con, SBroadReceiver.class);
                        intent.putExtra("type", "onAction2Finished");
                        intent.setAction(ACTION_AUTO0_FINISH);
                        SDialog.this.sendOrderedBroadcast(intent, null);
                        finish();
                    } else {
                        if (!_done) {
                            if (mSettings.getBoolean("onVoiceGuidance", true)) {
                                SService.SpeakWithTTS(con.getString(R.string.help_text_6), con, null);
                            }
                            _done = true;
                        }
                        handler.postDelayed(this, 700);
                    }
                }
            };
            handler.postDelayed(runnable, 100);
        }
    }

    /**
     * Like _init2 without the reward pause: reports "onAction7Finished" once the screen check
     * passes and only speaks the caution, at most once per wait.
     */
    private void _init4(final Context con) {
        if (con != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            final Runnable runnable = new Runnable() {
                boolean _done = false;

                @Override
                public void run() {
                    if (_onRewardAd) {
                        handler.postDelayed(this, 700);
                        return;
                    }
                    boolean result = isScreenOn(con);
                    if (result) {
                        SBroadReceiver.SetFlagScreen(true);
                        Intent intent = new Intent(con, SBroadReceiver.class);
                        intent.putExtra("type", "onAction7Finished");
                        intent.setAction(ACTION_AUTO0_FINISH);
                        SDialog.this.sendOrderedBroadcast(intent, null);
                        finish();
                    } else {
                        if (!_done) {
                            if (mSettings.getBoolean("onVoiceGuidance", true)) {
                                SService.SpeakWithTTS(con.getString(R.string.help_text_6), con, null);
                            }
                            _done = true;
                        }
                        handler.postDelayed(this, 700);
                    }
                }
            };
            handler.postDelayed(runnable, 100);
        }
    }

    /**
     * Loads ads without a reward offer only when "preWakeupAd" is true and "premiumUpgrade" is
     * false, then closes 700 ms later whatever the screen state. No broadcast is sent and no
     * screen check is made.
     */
    private void _initOnly(final Context con) {
        boolean ad;
        if (mSettings.getBoolean("preWakeupAd", false)) {
            ad = true;
        } else {
            ad = false;
        }
        if (ad && !Boolean.valueOf(mSettings.getBoolean("premiumUpgrade", false))) {
            _showAd(false);
        }
        if (con != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            final Runnable runnable = new Runnable() {
                boolean _done = false;

                @Override
                public void run() {
                    finish();
                }
            };
            handler.postDelayed(runnable, 700);
        }
    }

    /**
     * When accessibility is enabled, sends an announcement event carrying the texts
     * "onChangeSystem" and "offPower" with this package and class name, for the enabled
     * accessibility services to read. It finishes either way. The wakeup3 timeout calls it only
     * when the user did not cancel.
     */
    private void _init3(final Context con) {
        if (con != null) {
            AccessibilityManager am = (AccessibilityManager) con.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (am.isEnabled()) {
                AccessibilityEvent event = AccessibilityEvent.obtain();
                event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                event.setClassName(this.getClass().getName());
                event.setPackageName(con.getPackageName());
                event.getText().add("onChangeSystem");
                event.getText().add("offPower");
                am.sendAccessibilityEvent(event);
            }
            finish();
        }
    }

    /**
     * Same wait as _init, but it reports "onAction1FinishedNext" under ACTION_AUTO1_FINISH.
     * showAdNext uses it, directly or after the ad delay.
     */
    private void _initNext(final Context con) {
        if (con != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            final Runnable runnable = new Runnable() {
                boolean _done = false;

                @Override
                public void run() {
                    if (_onRewardAd) {
                        handler.postDelayed(this, 700);
                        return;
                    }
                    boolean result = isScreenOn(con);
                    if (result) {
                        SBroadReceiver.SetFlagScreen(true);
                        Intent intent = new Intent(con, SBroadReceiver.class);
                        intent.putExtra("type", "onAction1FinishedNext");
                        intent.setAction(ACTION_AUTO1_FINISH);
                        SDialog.this.sendOrderedBroadcast(intent, null);
                        finish();
                    } else {
                        if (!_done) {
                            if (mSettings.getBoolean("onVoiceGuidance", true)) {
                                SService.SpeakWithTTS(con.getString(R.string.help_text_6), con, null);
                            }
                            SService.ShowCautionMsg(con.getString(R.string.help_text_6), con.getString(R.string.help_text_21));
                            _done = true;
                        }
                        handler.postDelayed(this, 700);
                    }
                }
            };
            handler.postDelayed(runnable, 100);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final Window win = getWindow();
        // The three flags are re-added on each resume, as in onCreate, so the window shows over
        // the keyguard, dismisses a non-secure keyguard and turns the screen on.
        win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            // Nulling the field keeps a second onDestroy from unregistering the same receiver
            // again.
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null drops any saved state, so a recreated instance starts again from the intent
        // extras alone.
        super.onCreate(null);
        // The no-title feature must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_ad);
        // Set before the switch because the reward click and several toasts use mAct.
        mAct = this;
        final Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CLEANUP);
        // The receiver is registered with no permission, and is unregistered in onDestroy.
        registerReceiver(receiver, filter);

        // Must be assigned before any helper below runs, since they read the static field
        // directly.
        mSettings = getSharedPreferences("SLexiPrefsFile", MODE_PRIVATE);
        Bundle extras = getIntent().getExtras();
        // With no extras the activity finishes, but the emergency text code after the switch still
        // runs.
        if (extras != null) {
            boolean pm = mSettings.getBoolean("premiumUpgrade", false);
            String appNameMulti = mSettings.getString("lastPkgMulti", "empty");
            // The extras must carry a "type" string: a switch on a null String throws
            // NullPointerException. A type that matches no case leaves the activity open.
            String ActionTypeString = extras.getString("type");
            _onRewardAd = false;
            switch (ActionTypeString) {
                case "wakeup4":
                    _init4(this);
                    break;
                case "wakeupOnly":
                    _initOnly(this);
                    break;
                case "wakeup2":
                    _init2(this);
                    break;
                case "wakeup3":
                    // "time" is the request time in epoch milliseconds. A missing value reads as
                    // 0, which makes the age huge and finishes at once. Example: a request made 6
                    // minutes ago gives 360000 > 300000 and finishes.
                    long requestTime = extras.getLong("time");
                    long duration = System.currentTimeMillis() - requestTime;
                    if (300000 < duration) { finish(); break; } // request older than 5 minutes
                    modified = false;
                    mBuilder2 = new AlertDialog.Builder(this);
                    mBuilder2.setTitle(getString(R.string.dialog_text10));
                    // The " 30 " in the text matches the 30000 ms timeout posted below.
                    mBuilder2.setMessage(getString(R.string.dialog_text11) + getString(R.string.tts_time_5) + " 30 " + getString(R.string.tts_time_3) + getString(R.string.tts_time_4));
                    mBuilder2.setNegativeButton("No (Cancel)", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // modified tells the 30 s runnable that the user cancelled; the cancel
                            // time is stored under "userCancelPoweroffTime".
                            modified = true;
                            SharedPreferences.Editor edit = mSettings.edit();
                            edit.putLong("userCancelPoweroffTime", System.currentTimeMillis());
                            edit.commit();

                            Toast.makeText(SDialog.this, getString(R.string.dialog_text12), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                    Dialog mDialog = mBuilder2.create();
                    mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
                    mDialog.show();
                    MediaActionSound sound = new MediaActionSound();
                    // Plays the platform stop-recording sound as the prompt appears.
                    sound.play(MediaActionSound.STOP_VIDEO_RECORDING);
                    // A Handler with no looper argument binds to the current thread's looper, here
                    // the main one since onCreate runs there. After 30 s, a cancelled prompt just
                    // finishes and an ignored one goes on to _init3.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (modified) {
                                finish();
                            } else {
                                _init3(SDialog.this);
                            }
                        }
                    }, 30000); //30sec
                    break;
                case "showAd":
                    // _next is stored for a later showAdNext launch. Offline non-premium users go
                    // straight to _init with no ads. Online they get ads with the reward offer, a
                    // toast and a delay before _init. The delay is "adTime" (default 2500 ms), or
                    // "rewardAdTime" (default 970 ms) while "rewardTime" lies in the future.
                    _next = !SUtil.GetConnectivityStatus(this);
                    if (!pm) {
                        if (_next) {
                            _init(this);
                        } else {
                            _showAd(true);
                            int defaultSleepTime = mSettings.getInt("adTime", 2500);
                            long rewardTime = mSettings.getLong("rewardTime", 0);
                            int adTime = mSettings.getInt("rewardAdTime", 970);
                            if (rewardTime > System.currentTimeMillis()) {
                                Toast.makeText(this, getString(R.string.help_text_81), Toast.LENGTH_LONG).show();
                                defaultSleepTime = adTime;
                            } else {
                                // Whole seconds by integer division: 2500 / 1000 shows 2.
                                Toast.makeText(this, defaultSleepTime / 1000 + getString(R.string.upgrade_text3) + getString(R.string.upgrade_text2), Toast.LENGTH_LONG).show();
                            }

                            // _init waits on _onRewardAd, so opening a reward ad during or after
                            // this delay holds back the broadcast.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    _init(SDialog.this);
                                }
                            }, defaultSleepTime);
                        }
                    } else {
                        _init(this);
                    }
                    break;
                case "showAdNext":
                    // Ads are shown here only for a non-premium user whose last showAd launch
                    // found no connectivity. When still offline, it sleeps 1200 ms on the main
                    // thread before loading. The timing then matches showAd, ending in _initNext.
                    if (pm || !_next) {
                        _initNext(this);
                    } else {
                        if (!SUtil.GetConnectivityStatus(this)) {
                            SystemClock.sleep(1200);
                        }
                        _showAd(true);
                        int defaultSleepTime = mSettings.getInt("adTime", 2500);
                        long rewardTime = mSettings.getLong("rewardTime", 0);
                        int adTime = mSettings.getInt("rewardAdTime", 970);
                        if (rewardTime > System.currentTimeMillis()) {
                            Toast.makeText(this, getString(R.string.help_text_81), Toast.LENGTH_LONG).show();
                            defaultSleepTime = adTime;
                        } else {
                            Toast.makeText(this, defaultSleepTime / 1000 + getString(R.string.upgrade_text3) + getString(R.string.upgrade_text2), Toast.LENGTH_LONG).show();
                        }

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                _initNext(SDialog.this);
                            }
                        }, defaultSleepTime);
                    }
                    break;
                case "showAdWithMessage":
                    // Loads ads without a reward offer unless premium, shows the caution with msg
                    // as both arguments, and puts msg in textView31. It polls every 700 ms until
                    // isScreenOn passes. Then a non-premium user waits "adTime" (default 2500 ms)
                    // before the activity closes. No broadcast is sent.
                    final String msg3 = extras.getString("msg");
                    if (!pm) {
                        _showAd(false);
                    }
                    SService.ShowCautionMsg(msg3, msg3);
                    final Button btnAdMsg = findViewById(R.id.buttonAds);
                    btnAdMsg.setVisibility(View.INVISIBLE);
                    final TextView tv2 = findViewById(R.id.textView2);
                    tv2.setVisibility(View.INVISIBLE);

                    final TextView mTextView31 = findViewById(R.id.textView31);
                    mTextView31.setText(msg3);
                    mTextView31.setVisibility(View.VISIBLE);

                    final int adTimeMsg = mSettings.getInt("adTime", 2500);
                    final Handler handler = new Handler(Looper.getMainLooper());
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            boolean result = isScreenOn(SDialog.this);
                            if (result) {
                                if (!pm) {
                                    SystemClock.sleep(adTimeMsg);
                                }
                                finish();
                            } else {
                                handler.postDelayed(this, 700);
                            }
                        }
                    };
                    handler.postDelayed(runnable, 700);
                    break;
                case "showAdMarket2":
                    // Ads load here even for premium users. "timeGap" defaults to "adTime" when
                    // missing, and 0 also falls back to it. With adTime 2500: absent gives 2500, 0
                    // gives 2500, 4000 gives 4000.
                    final String msg = extras.getString("msg");
                    final int defaultSleepTime2 = mSettings.getInt("adTime", 2500);
                    final long timeGap2 = extras.getLong("timeGap", defaultSleepTime2);
                    _showAd(false);
                    final Button btnAdMarket = findViewById(R.id.buttonAds);
                    btnAdMarket.setVisibility(View.INVISIBLE);
                    final TextView tv = findViewById(R.id.textView2);
                    tv.setVisibility(View.INVISIBLE);

                    final TextView mTextView32 = findViewById(R.id.textView31);
                    mTextView32.setText(msg);
                    mTextView32.setVisibility(View.VISIBLE);

                    final Handler handler2 = new Handler(Looper.getMainLooper());
                    final Runnable runnable2 = new Runnable() {
                        @Override
                        public void run() {
                            boolean result = isScreenOn(SDialog.this);
                            if (result) {
                                if (timeGap2 == 0) {
                                    SystemClock.sleep(defaultSleepTime2);
                                } else {
                                    SystemClock.sleep(timeGap2);
                                }
                                finish();
                            } else {
                                handler2.postDelayed(this, 700);
                            }
                        }
                    };
                    handler2.postDelayed(runnable2, 700);
                    break;
                case "showAdMarket":
                    // Same wait rules as showAdMarket2, but a premium user gets neither ads nor
                    // the wait and the activity closes as soon as the screen check passes.
                    final String msg2 = extras.getString("msg");
                    final int defaultSleepTime3 = mSettings.getInt("adTime", 2500);
                    final long timeGap = extras.getLong("timeGap", defaultSleepTime3);
                    if (!pm) {
                        _showAd(false);
                    }
                    final Button btnAdMsg2 = findViewById(R.id.buttonAds);
                    btnAdMsg2.setVisibility(View.INVISIBLE);
                    final TextView tv3 = findViewById(R.id.textView2);
                    tv3.setVisibility(View.INVISIBLE);

                    final TextView mTextView33 = findViewById(R.id.textView31);
                    mTextView33.setText(msg2);
                    mTextView33.setVisibility(View.VISIBLE);

                    final Handler handler3 = new Handler(Looper.getMainLooper());
                    final Runnable runnable3 = new Runnable() {
                        @Override
                        public void run() {
                            boolean result = isScreenOn(SDialog.this);
                            if (result) {
                                if (!pm) {
                                    if (timeGap == 0) {
                                        SystemClock.sleep(defaultSleepTime3);
                                    } else {
                                        SystemClock.sleep(timeGap);
                                    }
                                }
                                finish();
                            } else {
                                handler3.postDelayed(this, 700);
                            }
                        }
                    };
                    handler3.postDelayed(runnable3, 700);
                    break;
                case "message":
                    // The message loop in _initMessage does not close the activity itself.
                    _initMessage(this, extras.getString("msg"));
                    break;
                case "multi":
                    // Both flags start false for this dialog. The title names the last chosen app
                    // when "lastPkgMulti" is set; otherwise a generic title is used.
                    modified = false;
                    selected = false;
                    mBuilder2 = new AlertDialog.Builder(this);
                    mBuilder2.setTitle(getString(R.string.dialog_text10));
                    if (!appNameMulti.equals("empty")) {
                        // A null label from the lookup is concatenated into the title as text.
                        String resultLabel = getAppNameFromPkgName(this, appNameMulti);
                        mBuilder2.setTitle(getString(R.string.dialog_text4) + getString(R.string.dialog_text5) + " " + resultLabel + " " + getString(R.string.dialog_text6));
                    } else {
                        mBuilder2.setTitle(getString(R.string.dialog_text4));
                    }
                    list = _loadArray("appList", this);
                    // Labels are packed from index 0 using count, each row's package with it in
                    // list. Packages whose label lookup returns null are left out.
                    mSubList = new CharSequence[list == null ? 0 : list.length];
                    int count = 0;
                    if (list != null) {
                        for (String str : list) {
                            String result = getAppNameFromPkgName(this, str);
                            if (result != null) {
                                list[count] = str;
                                mSubList[count] = result;
                                count++;
                            }
                        }
                    }
                    // Trims the labels to the packages that resolved; with none, the dialog has no
                    // rows.
                    mSubList = Arrays.copyOf(mSubList, count);
                    mBuilder2.setItems(mSubList, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor edit = mSettings.edit();
                            // The chosen row's package is at the same index in list.
                            edit.putString("startupPkg", list[which]);
                            // "lastPkgMulti" drives both the title and the auto-timeout on the
                            // next multi launch.
                            edit.putString("lastPkgMulti", list[which]);
                            edit.commit();
                            selected = true;
                            Intent intent = new Intent(SDialog.this, SBroadReceiver.class);
                            intent.putExtra("type", "onAction3Finished");
                            intent.putExtra("pkg", list[which]);
                            intent.setAction(ACTION_AUTO0_FINISH);
                            // The chosen package goes out as "pkg" with type "onAction3Finished",
                            // and the activity closes without waiting.
                            SDialog.this.sendOrderedBroadcast(intent, null);
                            finish();
                        }
                    });
                    mSettings.getString("mediaPkg", "empty");
                    // Delay in ms for the auto-timeout below.
                    int multiSelectTime = mSettings.getInt("multiSelectTime", 5000);

                    Dialog mDialog2 = mBuilder2.create();
                    mDialog2.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
                    mDialog2.show();

                    // The auto-timeout runs only when a previous choice exists. After
                    // multiSelectTime (default 5000 ms), it sends onAction3Finished with pkg
                    // "empty" when nothing was selected. It finishes only if modified is still false.
                    if (!appNameMulti.equals("empty")) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(SDialog.this, SBroadReceiver.class);
                                intent.putExtra("type", "onAction3Finished");
                                intent.putExtra("pkg", "empty");
                                intent.setAction(ACTION_AUTO0_FINISH);
                                // Sends the "empty" package only if no row was picked; selected is
                                // static, so it reflects the latest pick.
                                if (!selected) SDialog.this.sendOrderedBroadcast(intent, null);
                                if (!modified) finish();
                            }
                        }, multiSelectTime);
                    }
                    break;
                // Plain wake-up: only the screen wait and the "onAction1Finished" broadcast.
                case "wakeup":
                    _init(this);
                    break;
                // The positive button shows a toast, opens the accessibility settings as a new
                // task and then shows a new dialog built from the same builder, with the same
                // title, message and buttons. The negative button runs the _init wait and
                // broadcast.
                case "checkpermission":
                    mBuilder2 = new AlertDialog.Builder(this);
                    mBuilder2.setTitle(getString(R.string.dialog_text22));
                    mBuilder2.setMessage(getString(R.string.dialog_text23));
                    mBuilder2.setPositiveButton(getString(R.string.dialog_text24), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(mAct, mAct.getString(R.string.accessibility_description), Toast.LENGTH_LONG).show();
                            Intent settingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mAct.startActivity(settingsIntent);

                            Dialog mDialog = mBuilder2.create();
                            mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
                            mDialog.show();
                        }
                    });
                    // Captured for the negative button's listener, which needs an effectively
                    // final local.
                    final Context con = this;
                    mBuilder2.setNegativeButton(getString(R.string.dialog_text25), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            _init(con);
                        }
                    });
                    Dialog mDialog3 = mBuilder2.create();
                    mDialog3.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
                    mDialog3.show();
                    break;
                case "airfrontshow":
                    _airfrontshow(this);
                    break;
                case "showAd2":
                    // Premium users skip ads and start the wait at once. Others get ads without a
                    // reward offer, a toast and an "adTime" delay (default 2500 ms) before _finish
                    // reports "onAction6Finished".
                    if (pm) {
                        _finish(this, "onAction6Finished");
                        break;
                    }
                    _showAd(false);
                    int defaultAdTime = mSettings.getInt("adTime", 2500);
                    Toast.makeText(this, defaultAdTime / 1000 + getString(R.string.upgrade_text3) + getString(R.string.upgrade_text4), Toast.LENGTH_LONG).show();
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _finish(SDialog.this, "onAction6Finished");
                        }
                    }, defaultAdTime);
                    break;
                case "showAd3":
                    // Like showAd2 but with the reward offer enabled and the type
                    // "onAction8Finished". Since _finish waits on _onRewardAd, a reward ad opened
                    // during the delay holds back the broadcast until it closes.
                    if (pm) {
                        _finish(this, "onAction8Finished");
                        break;
                    }
                    _showAd(true);
                    int defaultAdTime2 = mSettings.getInt("adTime", 2500);
                    Toast.makeText(this, defaultAdTime2 / 1000 + getString(R.string.upgrade_text3) + getString(R.string.upgrade_text4), Toast.LENGTH_LONG).show();
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _finish(SDialog.this, "onAction8Finished");
                        }
                    }, defaultAdTime2);
                    break;
                case "clipboard":
                    final String msgClip = extras.getString("msg");
                    // timeGap defaults to 0 here, so with no extra the clipboard is read as soon
                    // as the screen check passes; speak defaults to true.
                    final long timeGapClip = extras.getLong("timeGap", 0);
                    final boolean speak = extras.getBoolean("speak", true);
                    final Button btnAdMsg4 = findViewById(R.id.buttonAds);
                    btnAdMsg4.setVisibility(View.INVISIBLE);
                    final TextView tv4 = findViewById(R.id.textView2);
                    tv4.setVisibility(View.INVISIBLE);

                    final TextView mTextView36 = findViewById(R.id.textView31);
                    mTextView36.setText(msgClip);
                    mTextView36.setVisibility(View.VISIBLE);

                    final Context context = this;
                    final Handler handler4 = new Handler(Looper.getMainLooper());
                    final Runnable runnable4 = new Runnable() {
                        @Override
                        public void run() {
                            boolean result = isScreenOn(context);
                            if (result) {
                                // Sleeps timeGapClip ms on the main thread after the screen check
                                // passes and before reading the clipboard.
                                SystemClock.sleep(timeGapClip);
                                try {
                                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
                                    // getText() is null for a clip without text, such as a URI;
                                    // such a clip is neither stored nor spoken.
                                    if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemAt(0).getText() != null) {
                                        // text of the first item of the primary clip
                                        String PrimaryTextStr = clipboard.getPrimaryClip().getItemAt(0).getText() + "";
                                        // The text is stored even when speak is false; only the
                                        // broadcast depends on it.
                                        SharedPreferences.Editor edit = mSettings.edit();
                                        edit.putString("textPrimaryClip", PrimaryTextStr);
                                        edit.commit();
                                        if (speak) {
                                            // An ordered broadcast with ACTION_KEY1_CLICK, type
                                            // "onSMA", key 8 and the clip text as "msg".
                                            Intent intent = new Intent(context, SBroadReceiver.class);
                                            intent.putExtra("type", "onSMA");
                                            intent.putExtra("key", 8);
                                            intent.putExtra("msg", PrimaryTextStr);
                                            intent.setAction(ACTION_KEY1_CLICK);
                                            SDialog.this.sendOrderedBroadcast(intent, null);
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                // Reached after success, no text or any exception, which the empty
                                // catch drops, so the activity closes in every case once the
                                // screen is on.
                                finish();
                            } else {
                                handler4.postDelayed(this, 700);
                            }
                        }
                    };
                    handler4.postDelayed(runnable4, 700);
                    break;
            }
        } else {
            finish();
        }
        // Runs after every case, even one that has already called finish(), since finish() does
        // not end onCreate. textView2 shows "emergencyString" unless that equals the "empty"
        // sentinel.
        final TextView textView2 = findViewById(R.id.textView2);
        if (textView2 != null) {
            String emergencyString = mSettings.getString("emergencyString", "empty");
            if (!emergencyString.equals("empty")) {
                textView2.setText(emergencyString);
            }
        }
    }
}
