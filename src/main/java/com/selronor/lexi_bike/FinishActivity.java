/*
 * Shows a closing screen with a looping tutorial animation, two exit buttons, guidance text picked
 * from saved settings and, for users without the premium upgrade, a banner ad. onCreate wires it
 * all: it registers a receiver that closes the screen, starts a 12-second main-looper timer that
 * calls _nextVideo, and lets a tap on the image advance the animation too. The onVideo flag is
 * shared by the timer, the touch path and the exits; once it is cleared, _nextVideo returns at
 * once and the timer stops posting itself. onDestroy unregisters the receiver and drops pending
 * work on the button handler.
 */
package com.selronor.lexi_bike;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

public class FinishActivity extends Activity {

    /**
     * Any broadcast with this action that arrives while the screen exists ends it through the
     * receiver below.
     */
    private static final String ACTION_CLEANUP = "com.selronor.lexi_bike.action.forceExit";
    /**
     * Created in onCreate; it carries the OK button's delayed finish and the delayed irun, so
     * onDestroy can cancel both at once.
     */
    private Handler handler;
    SharedPreferences mSettings;
    Runnable mTask;

    /**
     * Finishes the activity on the cleanup broadcast; onDestroy sets it to null after
     * unregistering so it is unregistered only once.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override

        public void onReceive(Context context, Intent intent) {

            finish();

        } };

    Activity mAct=null;
    /**
     * Index of the clip on screen. _nextVideo increments before choosing, so the first advance
     * shows index 1 and index 0 comes back only after the wrap to -1.
     */
    int mCount=0;
    /**
     * Cleared by every exit path; while false, _nextVideo does nothing and the timer stops posting
     * itself.
     */
    boolean onVideo=true;
    /**
     * Cycle trace: from 0 the calls give 1, 2, 3, 4 (server clips video2 to video5), then the wrap
     * sets -1, so the next call gives 0, the bundled first clip. A language other than ko picks
     * the _en set. Server clips are read from the saved serverURL plus /l/ani/.
     */
    void _nextVideo(){
        if(onVideo == false)return;
        ImageView introView = findViewById(R.id.intro);
        if(introView == null)return;
        mCount++;
        Locale currentLocale = Resources.getSystem().getConfiguration().locale;
        if(currentLocale==null)return;

        // Load errors are swallowed so a bad URL or Glide failure cannot break the touch listener
        // or the timer; the wrap below still runs afterwards.
        try{
            DrawableImageViewTarget viewTarget = new DrawableImageViewTarget(introView);
            String urlstr=mSettings.getString("serverURL", "http://server.example")+"/l/ani/";
            if (!currentLocale.getLanguage().equals("ko")) {
                switch(mCount){
                    case 0:
                        Glide.with(mAct).load(R.drawable.video1_en).into(viewTarget);
                        break;
                    case 1:
                        Glide.with(this).load(urlstr+"video2_en.gif").into(viewTarget);
                        break;
                    case 2:
                        Glide.with(this).load(urlstr+"video3_en.gif").into(viewTarget);
                        break;
                    case 3:
                        Glide.with(this).load(urlstr+"video4_en.gif").into(viewTarget);
                        break;
                    case 4:
                        Glide.with(this).load(urlstr+"video5_en.gif").into(viewTarget);
                        break;
                }
            }
            else{
                switch(mCount){
                    case 0:
                        Glide.with(mAct).load(R.drawable.video1).into(viewTarget);
                        break;
                    case 1:
                        Glide.with(this).load(urlstr+"video2.gif").into(viewTarget);
                        break;
                    case 2:
                        Glide.with(this).load(urlstr+"video3.gif").into(viewTarget);
                        break;
                    case 3:
                        Glide.with(this).load(urlstr+"video4.gif").into(viewTarget);
                        break;
                    case 4:
                        Glide.with(this).load(urlstr+"video5.gif").into(viewTarget);
                        break;
                }
            }
        }
        catch (Exception e){
        }
        // After index 4, -1 makes the next increment land on 0.
        if(mCount>3) {
            mCount = -1;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onBackPressed(){
        // onVideo is cleared before finishing so a timer tick that is already queued does nothing.
        onVideo=false;
        finish();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stops the animation timer and drops a pending irun or finish.
        onVideo=false;
        handler.removeCallbacksAndMessages(null);
        if (receiver!=null) {

            unregisterReceiver(receiver);

            receiver = null;

        }
    }

    /**
     * Opens MainActivity with a fade and closes this screen, clearing onVideo so the animation
     * timer stops posting itself.
     */
    Runnable irun = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(FinishActivity.this,MainActivity.class);
            onVideo=false;
            startActivity(intent);
            FinishActivity.this.finish();
            FinishActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_finish);
        mAct = this;
        handler = new Handler();
        IntentFilter receiverFilter = new IntentFilter();

        receiverFilter.addAction(ACTION_CLEANUP);

        // Registered here and unregistered in onDestroy, so the receiver lives only as long as the
        // activity.
        registerReceiver(receiver, receiverFilter);

        mSettings = getSharedPreferences("SLexiPrefsFile", MODE_PRIVATE);
        Button edit = findViewById(R.id.buttonOk);
        // Sends the user to the home screen in a new task, then finishes this screen 2.5 s later;
        // that finish is posted on handler, so onDestroy drops it if the screen closes first.
        edit.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                onVideo=false;
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mAct.startActivity(intent);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2500);
            }
        });
        edit = findViewById(R.id.buttonEdit);
        edit.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Each tap posts irun again after half a second.
                handler.postDelayed(irun, 500);
            }
        });
        ImageView introView = findViewById(R.id.intro);
        Locale currentLocale = Resources.getSystem().getConfiguration().locale;
        DrawableImageViewTarget viewTarget = new DrawableImageViewTarget(introView);
        if(currentLocale!=null) {
            // The first frame depends on BUILD_TO. For bike the bundled first clip appears at once
            // and Glide then swaps in video4 from the server; desk shows video5; any other value
            // shows the bundled first clip for the language. mCount stays 0, so the first advance
            // still goes to index 1.
            if (MainActivity.BUILD_TO.equals("bike")) {
                String urlstr=mSettings.getString("serverURL", "http://server.example")+"/l/ani/";
                if (!currentLocale.getLanguage().equals("ko")) {
                    introView.setImageResource(R.drawable.video1_en);
                    Glide.with(this).load(urlstr+"video4_en.gif").into(viewTarget);
                } else {
                    introView.setImageResource(R.drawable.video1);
                    Glide.with(this).load(urlstr+"video4.gif").into(viewTarget);
                }
            } else if (MainActivity.BUILD_TO.equals("desk")) {
                introView.setImageResource(R.drawable.video5);
                Glide.with(this).load(R.drawable.video5).into(viewTarget);
            } else {
                if (!currentLocale.getLanguage().equals("ko")) {
                    introView.setImageResource(R.drawable.video1_en);
                    Glide.with(this).load(R.drawable.video1_en).into(viewTarget);
                } else {
                    introView.setImageResource(R.drawable.video1);
                    Glide.with(this).load(R.drawable.video1).into(viewTarget);
                }
            }
        }
        // ACTION_DOWN advances one clip; MOVE is consumed so a drag adds no further step; any
        // other action returns false and is left to the view.
        introView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        _nextVideo();
                        break;
                    case MotionEvent.ACTION_MOVE: {
                    }
                    break;
                    default:
                        return false;

                }
                return true;
            }
        });
        Handler introHandler = new Handler(Looper.getMainLooper());
        // Each run posts itself again, giving one advance every 12 seconds until onVideo is
        // cleared (on every way out and in onDestroy).
        mTask = new Runnable() {
            @Override
            public void run() {
                _nextVideo();
                if(onVideo) introHandler.postDelayed(mTask, 12000); // 스케쥴링
            }
        };
        // The first tick comes 12 s after creation.
        introHandler.postDelayed(mTask, 12000); // 스케쥴링

        // When startupPkg still holds its "empty" default, TextView_x shows the guidance_text_108
        // hint.
        if(mSettings.getString("startupPkg","empty").equals("empty")){
            TextView tx = findViewById(R.id.TextView_x);
            tx.setText(getString(R.string.guidance_text_108));
        }
        // For bike, desk and toon builds the message follows startNFC. Other builds show
        // guidance_text_109 only when power mode is not forced and carList_size is 0.
        if(MainActivity.BUILD_TO.equals("bike")||MainActivity.BUILD_TO.equals("desk")||MainActivity.BUILD_TO.equals("toon") ){
            boolean startNFC = mSettings.getBoolean("startNFC",false);
            TextView tx = findViewById(R.id.textView1);
            if(!startNFC) {
                tx.setText(getString(R.string.guidance_text_110));
            }
            else {
                tx.setText(getString(R.string.guidance_text_111));
            }
        }
        else{
            boolean bForc = mSettings.getBoolean("forcePowerMode",false);
            int carlistSize = mSettings.getInt("carList_size",0);
            if(!bForc && carlistSize == 0){
                TextView tx = findViewById(R.id.textView1);
                tx.setText(getString(R.string.guidance_text_109));
            }
        }
        // Checked last, so these messages override the ones above. A missing accessibility
        // permission on Android 10 (Q) and up wins; otherwise any language but en, ko, es and ja
        // gets help_text_12.
        TextView tx = findViewById(R.id.textView1);
        if(tx != null){
            if(SAccessibilityService.checkAccessibilityPermissions(this) == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                tx.setText(getString(R.string.dialog_text22));
            }
            else if(currentLocale!=null && !currentLocale.getLanguage().equals("en") && !currentLocale.getLanguage().equals("ko") && !currentLocale.getLanguage().equals("es") && !currentLocale.getLanguage().equals("ja")) {
                tx.setText(getString(R.string.help_text_12));
            }
        }
        // Only users without premiumUpgrade load a banner; the extras pass max_ad_content_rating
        // "MA" through the AdMob adapter.
        boolean bPU = mSettings.getBoolean("premiumUpgrade", false);
        if (!bPU){
            AdView mAdView = findViewById(R.id.adView2);
            if(mAdView != null ){
                Bundle extras = new Bundle();
                extras.putString("max_ad_content_rating", "MA");

                AdRequest adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                mAdView.loadAd(adRequest);
            }
        }
    }

}
