/*
 * Displays the upgrade screen: paid feature switches, a list of purchased items, banner ads, an ad
 * opt-in checkbox and a rewarded-ad button. On creation it reads ownership flags from the
 * "SLexiPrefsFile" preferences. Each owned feature's switch is locked on, and each unowned one
 * shows a price taken from MainActivity's static fields. Turning on an unowned switch resets it
 * and, 500 ms later, reopens MainActivity with an intent naming the purchase, then finishes. The
 * checkbox stores "popupAds" and shows or hides every ad view, and earning a rewarded ad stores an
 * expiry time in "rewardTime".
 */
package com.selronor.lexi_bike;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class UpgradeActivity extends Activity {
    Context mCon;
    Activity mAct;
    SharedPreferences mSettings;
    /**
     * Every exit to MainActivity is posted through this handler with a 500 ms delay rather than
     * run inside the click.
     */
    private Handler handler;

    /**
     * Static, so a loaded ad is shared by every instance and outlives a recreated activity; each
     * load result replaces it, with null on failure.
     */
    private static RewardedAd _rewardedAd=null;

    @Override
    protected  void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_upgrade);
        mSettings = getSharedPreferences("SLexiPrefsFile", MODE_PRIVATE);
        mCon = this;
        mAct = this;

        // Defaults to true, so ads are shown unless the user has unticked the checkbox before.
        boolean showAds = mSettings.getBoolean("popupAds", true);

        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            String upgraded = intentExtras.getString("type");
            // An intent "type" of "upgraded" hides ads for this visit only; the stored "popupAds"
            // value is left unchanged.
            if ("upgraded".equals(upgraded)) {
                showAds = false;
            }
        }

        handler = new Handler();


        Button b0 = findViewById(R.id.buttonClose);

        b0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Close and the back key both post irun, which returns to MainActivity.
                handler.postDelayed(irun, 500);
            }
        });

        Button b1 = findViewById(R.id.buttonUpgrade);
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handler.postDelayed(irun2, 500);
            }
        });

        final CheckBox b2 = findViewById(R.id.checkBox1);
        b2.setChecked(showAds);
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor e = mSettings.edit();

                e.putBoolean("popupAds", b2.isChecked());

                AdView adViewMain = findViewById(R.id.adView);
                AdView adViewTwo = findViewById(R.id.adView2);
                AdView adViewThree = findViewById(R.id.adView3);
                AdView adViewFour = findViewById(R.id.adView4);
                Button buttonAds = findViewById(R.id.buttonAds);
                // INVISIBLE rather than GONE keeps the ads' space in the layout, so the rest of
                // the screen does not move when ads are toggled.
                if (b2.isChecked()) {
                    buttonAds.setVisibility(View.VISIBLE);
                    adViewMain.setVisibility(View.VISIBLE);
                    adViewTwo.setVisibility(View.VISIBLE);
                    adViewThree.setVisibility(View.VISIBLE);
                    adViewFour.setVisibility(View.VISIBLE);
                } else {
                    buttonAds.setVisibility(View.INVISIBLE);
                    adViewMain.setVisibility(View.INVISIBLE);
                    adViewTwo.setVisibility(View.INVISIBLE);
                    adViewThree.setVisibility(View.INVISIBLE);
                    adViewFour.setVisibility(View.INVISIBLE);
                }

                // commit writes the preference synchronously before the click returns.
                e.commit();
            }
        });



        TextView t1 = findViewById(R.id.textViewUserInfo);
        // Read once here and captured as final, so the listener checks ownership as it stood when
        // the screen opened.
        final boolean premiumUpgraded = mSettings.getBoolean("premiumUpgrade", false);
        final Switch s1 = findViewById(R.id.switchPU);
        s1.setVisibility(View.VISIBLE);
        // The listener is attached before the setChecked calls below, so those calls run it too;
        // with isChecked false, or the feature owned, it does nothing.
        s1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // An unowned feature cannot be switched on here: the switch flips back off at once
                // and the upgrade flow starts 500 ms later. The flip-back runs this listener again
                // with false, which does nothing.
                if ((isChecked) && (!premiumUpgraded)) {
                    handler.postDelayed(irun2, 500);
                    s1.setChecked(false);
                }
            }
        });
        if (premiumUpgraded)
        {
            // An owned upgrade disables both the upgrade button and the switch, so neither can
            // start the purchase again.
            b1.setEnabled(false);
            t1.setText(getString(R.string.help_text_53));
            s1.setChecked(true);
            s1.setEnabled(false);
            s1.setText(getString(R.string.help_text_86));
            TextView t1t = findViewById(R.id.textViewTooltip1);
            t1t.setVisibility(View.GONE);
        }
        else {
            b1.setEnabled(true);
            t1.setText(getString(R.string.help_text_52));
            s1.setChecked(false);
            s1.setEnabled(true);
            // The price is null until MainActivity has filled it in, and then only the label is
            // shown. For a price "1.99" the text reads "1.99(" followed by the label and ")".
            if (MainActivity.mPremiumUpgradePrice != null) {
                s1.setText(MainActivity.mPremiumUpgradePrice + "(" + getString(R.string.help_text_87) + ")");
            }
            else {
                s1.setText(getString(R.string.help_text_87));
            }
        }

        final boolean personalizeVoice = mSettings.getBoolean("personalizeVoice", false);
        final Switch s2 = findViewById(R.id.switchVP);
        s2.setVisibility(View.VISIBLE);
        s2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same flip-back pattern as the premium switch; the purchase posted by irun3 names
                // item "personalize01".
                if ((isChecked) && (!personalizeVoice)) {
                    handler.postDelayed(irun3, 500);
                    s2.setChecked(false);
                }
            }
        });
        // An owned feature shows the owned label, stays checked and disabled, and hides its
        // tooltip.
        if (personalizeVoice)
        {
            s2.setChecked(true);
            s2.setEnabled(false);
            s2.setText(getString(R.string.help_text_86));
            TextView t1t = findViewById(R.id.textViewTooltip2);
            t1t.setVisibility(View.GONE);
        }
        else {
            s2.setEnabled(true);
            s2.setChecked(false);
            if (MainActivity.mPersonalizeVoicePrice != null) {
                s2.setText(MainActivity.mPersonalizeVoicePrice + "(" + getString(R.string.help_text_87) + ")");
            }
            else {
                s2.setText(getString(R.string.help_text_87));
            }
        }

        final boolean smartswitchUser = mSettings.getBoolean("smartswitchUser", false);
        final Switch s3 = findViewById(R.id.switchSU);
        s3.setVisibility(View.VISIBLE);
        s3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unowned smart switch starts the "smartswitch01" purchase through irun4.
                if ((isChecked) && (!smartswitchUser)) {
                    handler.postDelayed(irun4, 500);
                    s3.setChecked(false);
                }
            }
        });
        if (smartswitchUser)
        {
            s3.setChecked(true);
            s3.setEnabled(false);
            s3.setText(getString(R.string.help_text_86));
            TextView t1t = findViewById(R.id.textViewTooltip3);
            t1t.setVisibility(View.GONE);
        }
        else {
            s3.setEnabled(true);
            s3.setChecked(false);
            if (MainActivity.mSmartswitchUserPrice != null) {
                s3.setText(MainActivity.mSmartswitchUserPrice + "(" + getString(R.string.help_text_87) + ")");
            }
            else {
                s3.setText(getString(R.string.help_text_87));
            }
        }

        final boolean autoBrightness = mSettings.getBoolean("autoBrightness", false);
        final Switch s4 = findViewById(R.id.switchAB);
        s4.setVisibility(View.VISIBLE);
        s4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unowned auto brightness starts the "autocontrol01" purchase through irun5.
                if ((isChecked) && (!autoBrightness)) {
                    handler.postDelayed(irun5, 500);
                    s4.setChecked(false);
                }
            }
        });
        if (autoBrightness)
        {
            s4.setChecked(true);
            s4.setEnabled(false);
            s4.setText(getString(R.string.help_text_86));
            TextView t1t = findViewById(R.id.textViewTooltip4);
            t1t.setVisibility(View.GONE);
        }
        else {
            s4.setEnabled(true);
            s4.setChecked(false);
            if (MainActivity.mAutoBrightnessPrice != null) {
                s4.setText(MainActivity.mAutoBrightnessPrice + "(" + getString(R.string.help_text_87) + ")");
            }
            else {
                s4.setText(getString(R.string.help_text_87));
            }
        }

        final boolean lccameraUser = mSettings.getBoolean("lccameraUser", false);
        final Switch s5 = findViewById(R.id.switchLC);
        s5.setVisibility(View.VISIBLE);
        s5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unowned camera feature starts the "camera01" purchase through irun6.
                if ((isChecked) && (!lccameraUser)) {
                    handler.postDelayed(irun6, 500);
                    s5.setChecked(false);
                }
            }
        });
        if (lccameraUser)
        {
            s5.setChecked(true);
            s5.setEnabled(false);
            s5.setText(getString(R.string.help_text_86));
            TextView t1t = findViewById(R.id.textViewTooltip5);
            t1t.setVisibility(View.GONE);
        }
        else {
            s5.setEnabled(true);
            s5.setChecked(false);
            if (MainActivity.mLccameraUserPrice != null) {
                s5.setText(MainActivity.mLccameraUserPrice + "(" + getString(R.string.help_text_87) + ")");
            }
            else {
                s5.setText(getString(R.string.help_text_87));
            }
        }

        final boolean airMenuUser = mSettings.getBoolean("airMenuUser", false);
        final Switch s6 = findViewById(R.id.switchAM);
        s6.setVisibility(View.VISIBLE);
        s6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unowned air menu starts the "airmenu01" purchase through irun7.
                if ((isChecked) && (!airMenuUser)) {
                    handler.postDelayed(irun7, 500);
                    s6.setChecked(false);
                }
            }
        });
        if (airMenuUser)
        {
            s6.setChecked(true);
            s6.setEnabled(false);
            s6.setText(getString(R.string.help_text_86));
            TextView t1t = findViewById(R.id.textViewTooltipAM);
            t1t.setVisibility(View.GONE);
        }
        else {
            s6.setEnabled(true);
            s6.setChecked(false);
            if (MainActivity.mAirMenuPrice != null) {
                s6.setText(MainActivity.mAirMenuPrice + "(" + getString(R.string.help_text_87) + ")");
            }
            else {
                s6.setText(getString(R.string.help_text_87));
            }
        }


        // The live and personal switches and their labels are hidden whatever the stored settings
        // are.
        Switch sl = findViewById(R.id.switchLive);
        sl.setVisibility(View.GONE);
        Switch sp = findViewById(R.id.switchPersonal);
        sp.setVisibility(View.GONE);
        TextView tl = findViewById(R.id.textViewLive);
        tl.setVisibility(View.GONE);
        TextView tp = findViewById(R.id.textViewPersonal);
        tp.setVisibility(View.GONE);

        String skulist[] = SUtil.PurchasedSkuList(this);
        // A null or empty list hides both the market heading and the item text.
        if ( (skulist != null) && (skulist.length > 0) ) {
            TextView ti = findViewById(R.id.textViewMarketItem);
            String itemList = "";
            for (String item : skulist) {
                // Each purchased id is shown under the name stored as "skuName" plus the id, or as
                // the raw id if no name is stored. For ids {"a","b"} with no names the text
                // becomes " a b", including the leading space.
                itemList += " " + mSettings.getString("skuName" + item, item);
            }
            ti.setText(itemList);
            ti.setVisibility(View.VISIBLE);
        }
        else {
            TextView t2 = findViewById(R.id.textViewMarket);
            t2.setVisibility(View.GONE);
            t2 = findViewById(R.id.textViewMarketItem);
            t2.setVisibility(View.GONE);
        }

        AdView adViewMain = findViewById(R.id.adView);
        if(adViewMain!=null) {
            Bundle extras = new Bundle();
            // Each banner request carries the same "MA" content-rating cap.
            extras.putString("max_ad_content_rating", "MA");

            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            adViewMain.loadAd(adRequest);
        }

        AdView adViewTwo = findViewById(R.id.adView2);
        if(adViewTwo!=null) {
            Bundle extras = new Bundle();
            extras.putString("max_ad_content_rating", "MA");

            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            adViewTwo.loadAd(adRequest);
        }

        final AdView adViewThree = findViewById(R.id.adView3);
        mSettings.getLong("totalActionCount", 0);
        if(adViewThree!=null) {
            Bundle extras = new Bundle();
            extras.putString("max_ad_content_rating", "MA");

            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            adViewThree.loadAd(adRequest);
        }

        AdView adViewFour = findViewById(R.id.adView4);
        if(adViewFour!=null) {
            Bundle extras = new Bundle();
            extras.putString("max_ad_content_rating", "MA");

            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            adViewFour.loadAd(adRequest);
        }

        final Button buttonAds = findViewById(R.id.buttonAds);
        // Days default to 3 and the label is the stored prefix, the day count and " days", so 3
        // gives the prefix followed by "3 days".
        int rewardDays = mSettings.getInt("rewardDays", 3);
        String rewardAdString = mSettings.getString("rewardAdString", getString(R.string.help_text_80));
        buttonAds.setText(rewardAdString + rewardDays + " days");
        // The rewarded request is built without the content-rating extras that the banners use.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading is asynchronous; when an ad arrives the button is made visible only if the
        // opt-in box is still checked at that moment.
        RewardedAd.load(this, getString(R.string.ad_banner_unit_05), adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                CheckBox cb = findViewById(R.id.checkBox1);
                if (cb != null) {
                    if (cb.isChecked())
                        buttonAds.setVisibility(View.VISIBLE);
                }
                _rewardedAd = rewardedAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                _rewardedAd = null;
            }
        });


        buttonAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before any ad has loaded, or after a failed load, does nothing.
                if (_rewardedAd != null) {
                    _rewardedAd.show(mAct, new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            rewardItem.getAmount();
                            rewardItem.getType();
                            // The reward lasts rewardDays from now, as SDialog's reward does.
                            SharedPreferences.Editor editor = mSettings.edit();
                            // rewardTime is an absolute expiry in milliseconds: with the default 3
                            // days it is now plus 259,200,000. Each reward overwrites the previous
                            // expiry rather than adding to it.
                            editor.putLong("rewardTime", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(rewardDays));
                            editor.commit();
                        }
                    });
                }
            }
        });

        if (showAds) {
            buttonAds.setVisibility(View.VISIBLE);
            adViewMain.setVisibility(View.VISIBLE);
            adViewTwo.setVisibility(View.VISIBLE);
            adViewThree.setVisibility(View.VISIBLE);
            adViewFour.setVisibility(View.VISIBLE);
        } else {
            buttonAds.setVisibility(View.INVISIBLE);
            adViewMain.setVisibility(View.INVISIBLE);
            adViewTwo.setVisibility(View.INVISIBLE);
            adViewThree.setVisibility(View.INVISIBLE);
            adViewFour.setVisibility(View.INVISIBLE);
        }

 }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key leaves only through irun and returns to
        // MainActivity instead of just finishing.
        handler.postDelayed(irun, 500);
    }

    Runnable irun = new Runnable() {
        public void run() {
            // If an earlier post has already finished the activity, a second run, such as a quick
            // double tap on close, does nothing.
            if (isFinishing()) return;
            Intent _intent = new Intent(UpgradeActivity.this, MainActivity.class);
            startActivity(_intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };
    Runnable irun2 = new Runnable() {
        public void run() {
            Intent _intent = new Intent(UpgradeActivity.this, MainActivity.class);
            // MainActivity receives type "upgrade" with no item name; the runnables below send
            // type "purchase" together with an "itemName".
            _intent.putExtra("type", "upgrade");
            startActivity(_intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };
    Runnable irun3 = new Runnable() {
        public void run() {
            Intent _intent = new Intent(UpgradeActivity.this, MainActivity.class);
            _intent.putExtra("type", "purchase");
            _intent.putExtra("itemName", "personalize01");
            startActivity(_intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };
    Runnable irun4 = new Runnable() {
        public void run() {
            Intent _intent = new Intent(UpgradeActivity.this, MainActivity.class);
            _intent.putExtra("type", "purchase");
            _intent.putExtra("itemName", "smartswitch01");
            startActivity(_intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };
    Runnable irun5 = new Runnable() {
        public void run() {
            Intent _intent = new Intent(UpgradeActivity.this, MainActivity.class);
            _intent.putExtra("type", "purchase");
            _intent.putExtra("itemName", "autocontrol01");
            startActivity(_intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };
    Runnable irun6 = new Runnable() {
        public void run() {
            Intent _intent = new Intent(UpgradeActivity.this, MainActivity.class);
            _intent.putExtra("type", "purchase");
            _intent.putExtra("itemName", "camera01");
            startActivity(_intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };
    Runnable irun7 = new Runnable() {
        public void run() {
            Intent _intent = new Intent(UpgradeActivity.this, MainActivity.class);
            _intent.putExtra("type", "purchase");
            _intent.putExtra("itemName", "airmenu01");
            startActivity(_intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };

}
