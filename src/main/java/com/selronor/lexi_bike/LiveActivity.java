/*
 * Shows a live camera preview with a front/back lens toggle, a capture button and two buttons that
 * return to MainActivity after half a second. The preview runs only while camera permission is
 * granted and the "popupCameraTest" preference is set, and the checkbox saves that preference.
 * mCameraPreview is shared by the surface callback, the lens toggle and the take button. It is
 * built once a surface exists, and finished and cleared when the surface goes or the lens changes.
 * A lens change must run DestroySurfaceView, then set CAMERA_FACING, then call initSurfaceView, so
 * that the new preview opens with the new lens.
 */
package com.selronor.lexi_bike;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class LiveActivity extends Activity {
    SCameraView mCameraPreview;
    SurfaceView mSurfaceView;
    SurfaceHolder mSurfaceViewHolder;
    boolean mSurfaceReady = false;
    Context mCon = null;
    Activity mAct = null;
    SharedPreferences mSettings;
    /**
     * Static, so the chosen facing outlives this activity and is reused by the next instance.
     * LENS_FACING_FRONT is set by the front radio button and LENS_FACING_BACK by the back one.
     */
    private static int CAMERA_FACING = CameraCharacteristics.LENS_FACING_FRONT;


    /**
     * Finishes the running preview and hides the view. With no preview it does nothing, so the
     * view then stays visible.
     */
    public void DestroySurfaceView() {
        if(mCameraPreview != null ) {
            mCameraPreview.Finish();
            // GONE releases the surface unless the view is shown again in the same pass. Either
            // way the next initSurfaceView making the view VISIBLE builds a new preview.
            mSurfaceView.setVisibility(View.GONE);
            // Clearing the field lets initSurfaceView's check build a fresh preview, and stops the
            // take button from using the finished one.
            mCameraPreview = null;
        }
    }

    /**
     * The camera preview is built in surfaceCreated, once a surface exists, or by this method
     * when the surface already exists.
     */
    public void initSurfaceView() {
        // Display metrics
        DisplayMetrics metrics = new DisplayMetrics();
        // The full display size goes to every SCameraView built below, and the final copies are
        // captured by the anonymous callback.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int DSI_height = metrics.heightPixels;
        final int DSI_width = metrics.widthPixels;

        mSurfaceView = findViewById(R.id.camera_preview_main);
        mSurfaceView.setVisibility(View.VISIBLE);
        // The callback is added once. A surface that was hidden and shown in the same pass may be
        // kept and not created again, so the preview is then built here.
        if (mSurfaceViewHolder != null) {
            // A preview is built here only when the surface still exists and none is running; if
            // the surface was destroyed, surfaceCreated builds it instead.
            if (mSurfaceReady && mCameraPreview == null) mCameraPreview = new SCameraView(mCon, CAMERA_FACING, mSurfaceView, DSI_width, DSI_height);
            // Returning early keeps a second callback from being added, which would build two
            // previews for one surface.
            return;
        }
        mSurfaceViewHolder = mSurfaceView.getHolder();
        mSurfaceViewHolder.addCallback(
                new SurfaceHolder.Callback() {
                    public void surfaceCreated(SurfaceHolder holder) {
                        // Set before the preview is built so that initSurfaceView treats this
                        // surface as live.
                        mSurfaceReady = true;
                        // surface 가 생긴경우.
                        // 카메라 preview 시작
                        SurfaceView prev = findViewById(R.id.camera_preview_main);
                        // CAMERA_FACING is read when the surface is created, so a value set by the
                        // radio listener just before initSurfaceView takes effect.
                        mCameraPreview = new SCameraView(mCon, CAMERA_FACING, prev, DSI_width, DSI_height);
                    }

                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    }

                    public void surfaceDestroyed(SurfaceHolder holder) {
                        // Cleared so that initSurfaceView does not build a preview on a surface
                        // that is gone.
                        mSurfaceReady = false;
                        if(mCameraPreview != null) {
                            mCameraPreview.Finish();
                            mCameraPreview = null;
                        }
                    }
                }
        );
    }

    void _init(Context con) {
        initSurfaceView();
    }

    /**
     * Created in onCreate; the close button, the upgrade button and the back press all post their
     * delayed return through it.
     */
    private Handler handler;
    /**
     * Opens MainActivity, finishes this activity and swaps the default transition for a fade.
     */
    Runnable irun = new Runnable()    {
        @Override
        public void run() {
            Intent intent = new Intent(LiveActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };

    /**
     * Does the same return as irun, but adds the extra "type" = "upgrade2" for MainActivity.
     */
    Runnable irun2 = new Runnable()    {
        @Override
        public void run() {
            Intent intent = new Intent(LiveActivity.this, MainActivity.class);
            intent.putExtra("type", "upgrade2");
            startActivity(intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_live);

        mAct = this;
        // The application context is used for permission checks and previews; mAct is kept
        // because, inside the listeners, this refers to the listener and not the activity.
        mCon = getApplicationContext();

        mSettings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);

        // Defaults to true, so on first run the box starts checked and the preview is tried.
        boolean camera_test = mSettings.getBoolean("popupCameraTest", true);

        handler = new Handler();
        Button btn = findViewById(R.id.buttonClose);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 버튼이 눌린경우.
                handler.removeCallbacks(irun);
                // Removing the pending run first means repeated taps restart the 500 ms delay
                // instead of queuing several launches.
                handler.postDelayed(irun, 500);    //0.5초뒤에 홈화면으로 이동하도록.
            }
        });

        Button btnUpgrade = findViewById(R.id.buttonUpgrade);
        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 버튼이 눌린경우.
                handler.postDelayed(irun2, 500);    //0.5초뒤에 홈화면으로 이동하도록.
            }
        });


        final CheckBox checkBox = findViewById(R.id.checkBox1);
        checkBox.setChecked(camera_test);

        checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final SharedPreferences.Editor editor;
                int grant_read = ContextCompat.checkSelfPermission(mCon, Manifest.permission.CAMERA);
                // Without permission, a request is sent, the box is forced back to unchecked, and
                // nothing is saved.
                if (grant_read != PackageManager.PERMISSION_GRANTED) {
                    String[] permission_list = new String[1];
                    permission_list[0] = Manifest.permission.CAMERA;
                    ActivityCompat.requestPermissions(mAct, permission_list, 1999);
                    checkBox.setChecked(false);

                } else {
                    editor = mSettings.edit();
                    editor.putBoolean("popupCameraTest", checkBox.isChecked());
                    // commit writes synchronously, so the choice is stored before the preview
                    // starts.
                    editor.commit();

                    LinearLayout llcamera = findViewById(R.id.layoutCamera);
                    if (checkBox.isChecked() == true) {
                        llcamera.setVisibility(View.VISIBLE);
                        _init(mCon);
                    } else {
                        // INVISIBLE hides the camera layout but keeps its space in the layout.
                        llcamera.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        int grant_read = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // The same gate runs at start: without permission a request is sent, and the camera layout
        // keeps its XML visibility.
        if (grant_read != PackageManager.PERMISSION_GRANTED) {
            String[] permission_list = new String[1];

            permission_list[0] = Manifest.permission.CAMERA;

            ActivityCompat.requestPermissions(this, permission_list, 1999);
        } else {
            LinearLayout llcamera = findViewById(R.id.layoutCamera);

            if (checkBox.isChecked() == true) {
                llcamera.setVisibility(View.VISIBLE);
                _init(mCon);
            } else {
                llcamera.setVisibility(View.INVISIBLE);
            }
        }


        RadioGroup rg = findViewById(R.id.radioGroup2);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb;
                rb = findViewById(R.id.radioButtonFront);//camera type front

                RadioButton rb2;
                rb2 = findViewById(R.id.radioButtonBack);//camera type back

                if (rb.isChecked() == true) {
                    // The check skips a rebuild when the lens already matches, for example when a
                    // button is set to the current lens.
                    if (CAMERA_FACING != CameraCharacteristics.LENS_FACING_FRONT) {
                        //Destroy surface view
                        DestroySurfaceView();

                        //Re-set Camera type
                        CAMERA_FACING = CameraCharacteristics.LENS_FACING_FRONT;//camera type front

                        //new surface view
                        initSurfaceView();
                    }
                }
                else if (rb2.isChecked() == true) {
                    // Same as the front branch, with the back lens.
                    if (CAMERA_FACING != CameraCharacteristics.LENS_FACING_BACK) {
                        //Destroy surface view
                        DestroySurfaceView();

                        //Re-set Camera type
                        CAMERA_FACING = CameraCharacteristics.LENS_FACING_BACK;//camera type back

                        //new surface view
                        initSurfaceView();
                    }
                }
            }
        });

        // Handle the take button event
        Button btnTake = findViewById(R.id.buttonTake);
        btnTake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview is null while no surface exists or during a lens change, so a tap
                // then does nothing.
                if (mCameraPreview != null)
                    mCameraPreview.takePicture();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back does not close at once; it uses the same restartable 500 ms return as the close
        // button.
        handler.removeCallbacks(irun);
        handler.postDelayed(irun, 500);    //0.5초뒤에 홈화면으로 이동하도록.
    }
}
