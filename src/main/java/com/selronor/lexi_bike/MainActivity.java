/*
 * Serves as the screen the app's buttons start from, and as the place where purchases are carried
 * out. onCreate wires each button to open its screen and close this one, starts SService, and then
 * acts on the intent's "type" extra. Static fields hold purchase flags and store prices, which
 * InitValues loads from shared preferences and Billing.store, so other screens can read them while
 * this activity is not showing. A successful purchase is written to preferences and to SUtil's
 * purchased list. UpdatePurchased rebuilds that list from the products the store reports as owned.
 */
package com.selronor.lexi_bike;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import store.Billing;

/**
 * The hub every screen returns to. It opens the settings screens, runs the purchases the other
 * screens hand to it and keeps the purchase flags in step with the store.
 */
public class MainActivity extends Activity {
    /** The flavour this build is for: "bike", "desk", "toon", or anything else for the general one. */
    public static String BUILD_TO = "bike";

    /**
     * These mirror the "lccameraUser" and "airMenuUser" preferences. InitValues reloads them, and
     * _purchase sets them after buying camera01 or airmenu01.
     */
    public static boolean mLccameraUser = false;
    public static boolean mAirMenuUser = false;

    /**
     * Prices per product, taken as-is from Billing.store.queryPrice. They stay null until
     * InitValues runs.
     */
    public static String mPremiumUpgradePrice = null;
    public static String mPersonalizeVoicePrice = null;
    public static String mSmartswitchUserPrice = null;
    public static String mAutoBrightnessPrice = null;
    public static String mLccameraUserPrice = null;
    public static String mAirMenuPrice = null;

    /** The premium product; the others come with the extra "itemName". */
    static final String SKU_PREMIUM = "premium01";

    /**
     * The context UpdatePurchased writes with. It is set by InitValues or onCreate; while it is
     * null, UpdatePurchased does nothing.
     */
    private static Context mContext = null;

    /** Refreshes the values the screens read before the hub has been shown. */
    public static void InitValues(Context ctx) {
        // The application context is kept rather than the caller, so the static field never holds
        // on to a screen that has finished.
        mContext = ctx.getApplicationContext();
        SharedPreferences settings = ctx.getSharedPreferences(SUtil.PREFS_NAME, Context.MODE_PRIVATE);
        mLccameraUser = settings.getBoolean("lccameraUser", false);
        mAirMenuUser = settings.getBoolean("airMenuUser", false);
        SUtil.MultiWindowPosInit(ctx, settings, false);

        Billing store = Billing.store;
        mPremiumUpgradePrice = store.queryPrice(SKU_PREMIUM);
        mPersonalizeVoicePrice = store.queryPrice("personalize01");
        mSmartswitchUserPrice = store.queryPrice("smartswitch01");
        mAutoBrightnessPrice = store.queryPrice("autocontrol01");
        mLccameraUserPrice = store.queryPrice("camera01");
        mAirMenuPrice = store.queryPrice("airmenu01");
    }

    /** Asks the store for the owned products and keeps them as the purchased list. */
    public static void UpdatePurchased() {
        // With no context yet there is nothing to write with, so the purchased list is left as it
        // is.
        if (mContext == null) return;
        // The list is cleared first, so it is rebuilt from the store's answer instead of being
        // added to.
        SUtil.ClearPurchasedSku();
        for (String sku : Billing.store.queryOwnedProducts()) {
            SUtil.AddPurchasedSku(mContext, sku);
        }
    }

    public static boolean CheckPermissionOverlay(Activity act) {
        return SUtil.CheckPermissionOverlay(act);
    }

    /** The feature flag a known product turns on, or null for a market product. */
    static String FeatureOf(String sku) {
        // A switch on a String throws on null; _purchase only calls this after its own null check.
        // For example, "camera01" gives "lccameraUser". Any unknown product gives null, so only
        // its "[purchased]" key is written.
        switch (sku) {
            case SKU_PREMIUM:
                return "premiumUpgrade";
            case "personalize01":
                return "personalizeVoice";
            case "smartswitch01":
                return "smartswitchUser";
            case "autocontrol01":
                return "autoBrightness";
            case "camera01":
                return "lccameraUser";
            case "airmenu01":
                return "airMenuUser";
            default:
                return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Setting the context here as well lets UpdatePurchased work after the hub has shown, even
        // if InitValues never ran.
        mContext = getApplicationContext();

        _open(R.id.buttonGuidance, GuidanceActivity.class);
        _open(R.id.buttonAirMenu, AirMenuActivity.class);
        _open(R.id.buttonAirCamera, AirCameraActivity.class);
        _open(R.id.buttonLCCamera, LCCameraActivity.class);
        _open(R.id.buttonLive, LiveActivity.class);
        _open(R.id.buttonMarket, MarketActivity.class);
        _open(R.id.buttonUpgrade, UpgradeActivity.class);
        _open(R.id.buttonHelp, HelpActivity.class);
        _open(R.id.buttonNfc, SNfcActivity.class);

        // Each start makes SService check again which overlay window the settings ask for.
        startService(new Intent(this, SService.class));

        // Other screens open the hub with a "type" extra to hand it work. Without extras, the hub
        // only shows its buttons.
        Bundle extras = getIntent().getExtras();
        if (extras == null) return;
        String type = extras.getString("type");
        // "purchase" buys the product in "itemName", and "upgrade" buys premium. For example,
        // "guide_bike" with key 101 opens UpgradeActivity, while a missing key reads as -1 and
        // does nothing.
        if ("purchase".equals(type)) {
            _purchase(extras.getString("itemName"));
        } else if ("upgrade".equals(type)) {
            _purchase(SKU_PREMIUM);
        } else if ("upgrade2".equals(type)
                || (("guide".equals(type) || "guide_bike".equals(type)) && extras.getInt("key", -1) == 101)) {
            _start(UpgradeActivity.class);
        }
    }

    private void _open(int id, final Class<?> screen) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _start(screen);
            }
        });
    }

    private void _start(Class<?> screen) {
        startActivity(new Intent(this, screen));
        // The hub closes after starting the screen, so it is not left beneath it.
        finish();
        // Called after startActivity and finish, this replaces the default switch animation with a
        // fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void _purchase(String sku) {
        if (sku == null) return;
        // When the store reports failure, only a toast shows and nothing is recorded.
        if (!Billing.store.purchase(this, sku)) {
            Toast.makeText(this, getString(R.string.purchase_not_paid), Toast.LENGTH_LONG).show();
            return;
        }
        SharedPreferences.Editor editor = getSharedPreferences(SUtil.PREFS_NAME, Context.MODE_PRIVATE).edit();
        // For "camera01", both "[purchased]camera01" and "lccameraUser" become true.
        editor.putBoolean("[purchased]" + sku, true);
        String feature = FeatureOf(sku);
        if (feature != null) editor.putBoolean(feature, true);
        // commit writes synchronously, so the flags are stored before the purchased list and the
        // static fields change.
        editor.commit();
        SUtil.AddPurchasedSku(this, sku);
        // Only these two features have static copies that must follow the stored flag.
        if ("lccameraUser".equals(feature)) mLccameraUser = true;
        if ("airMenuUser".equals(feature)) mAirMenuUser = true;
    }
}
