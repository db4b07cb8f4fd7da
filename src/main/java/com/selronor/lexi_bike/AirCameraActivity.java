package com.selronor.lexi_bike;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class AirCameraActivity extends Activity {
    private final static String ACTION_POPUPCAMERA_CLOSE = "com.selronor.lexi_bike.action.popupcamera.close";
    /**
     * Static, so the facing chosen here carries over to later instances of this activity in the
     * same process until something sets it again.
     */
    private static int CAMERA_FACING = 2;
    private Handler handler;
    SurfaceView mSurfaceView;
    SurfaceHolder mSurfaceViewHolder;
    boolean mSurfaceReady = false;
    SCameraView mCameraPreview;

    SharedPreferences mSettings;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            // Only when a shot is pending, this synthesizes a down and up pair on buttonOnlyTake.
            // The activity is finished either way.
            if (_take) {
                Button buttonTake = findViewById(R.id.buttonOnlyTake);
                long downTime = SystemClock.uptimeMillis();
                // The up event is stamped 100 ms after the down.
                long eventTime = SystemClock.uptimeMillis() + 100;
                int metaState = 0;
                MotionEvent motionEvent = MotionEvent.obtain(
                        downTime,
                        eventTime,
                        MotionEvent.ACTION_DOWN,
                        0,
                        0,
                        metaState
                );
                buttonTake.dispatchTouchEvent(motionEvent);
                // Reusing downTime makes the up event belong to the same gesture as the down.
                motionEvent = MotionEvent.obtain(
                        downTime,
                        SystemClock.uptimeMillis() + 100,
                        MotionEvent.ACTION_UP,
                        0,
                        0,
                        metaState
                );
                buttonTake.dispatchTouchEvent(motionEvent);
            }
            finish();
        }
    };

    Context mCon = null;
    Activity mAct = null;
    boolean _take = false;
    boolean _cameraMode = false;

    /**
     * The null check makes repeated calls harmless. After this, a fresh initSurfaceView is needed
     * to show a preview again.
     */
    public void DestroySurfaceView() {
        if (mCameraPreview != null) {
            mCameraPreview.Finish();
            mSurfaceView.setVisibility(View.GONE);
            mCameraPreview = null;
        }
    }

    public void initSurfaceView() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // These are final so the callback can capture them. They hold the display size at the time
        // of this call.
        final int DSI_height = metrics.heightPixels;
        final int DSI_width = metrics.widthPixels;
        //Camera Surface
        {
            mSurfaceView = findViewById(R.id.camera_preview_main);
            mSurfaceView.setVisibility(View.VISIBLE);
            // The callback is added once. A surface that was hidden and shown in the same pass may
            // be kept and not created again, so the preview is then built here.
            if (mSurfaceViewHolder != null) {
                if (mSurfaceReady && mCameraPreview == null) mCameraPreview = new SCameraView(mCon, CAMERA_FACING, mSurfaceView, DSI_width, DSI_height);
                return;
            }
            mSurfaceViewHolder = mSurfaceView.getHolder();
            // The preview is built only while a surface exists and dropped in surfaceDestroyed, so
            // mCameraPreview is null whenever there is no live surface. The take handlers rely on
            // that null check.
            mSurfaceViewHolder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    mSurfaceReady = true;
                    SurfaceView mSurfaceViewCamera = findViewById(R.id.camera_preview_main);
                    // Reads CAMERA_FACING when the surface appears, not when initSurfaceView ran.
                    // Callers must set it before the surface is created.
                    mCameraPreview = new SCameraView(mCon, CAMERA_FACING, mSurfaceViewCamera, DSI_width, DSI_height);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    mSurfaceReady = false;
                    if (mCameraPreview != null) {
                        mCameraPreview.Finish();
                        mCameraPreview = null;
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
                }
            });
        }
    }

    /**
     * con is not used. The preview always gets mCon from onCreate.
     */
    void _init(Context con) {
        initSurfaceView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_aircamera);
        mAct = this;
        // The application context, not the activity, is what the preview and the popup-mode
        // preferences use.
        mCon = getApplicationContext();

        // Every handler below reads and writes this same file.
        mSettings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
        // The preview checkbox defaults to on when nothing is stored.
        boolean popupBackCameraTest = mSettings.getBoolean("popupCameraTest", true);

        handler = new Handler();
        Button btnClose = findViewById(R.id.buttonClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 500 ms delay comes before returning to MainActivity. The back key uses the
                // same delay.
                handler.removeCallbacks(irun);
                handler.postDelayed(irun, 500);
            }
        });
        Button btnUpgrade = findViewById(R.id.buttonUpgrade);
        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.postDelayed(irun2, 500);
            }
        });

        CheckBox checkBox = findViewById(R.id.checkBox1);
        checkBox.setChecked(popupBackCameraTest);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without permission the box is forced off and the preference is left unchanged.
                // Another tap after granting is needed to save and start the preview.
                if (ContextCompat.checkSelfPermission(mCon, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(mAct, new String[]{Manifest.permission.CAMERA}, 1999);
                    checkBox.setChecked(false);
                    return;
                }
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putBoolean("popupCameraTest", checkBox.isChecked());
                editor.commit();

                LinearLayout layoutCamera = findViewById(R.id.layoutCamera);
                if (checkBox.isChecked()) {
                    layoutCamera.setVisibility(View.VISIBLE);
                    _init(mCon);
                } else {
                    // INVISIBLE keeps the layout's space. An already running preview is not
                    // finished here.
                    layoutCamera.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Without permission no preview starts on this launch, and layoutCamera keeps whatever
        // visibility the layout file gives it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1999);
        } else {
            LinearLayout layoutCamera = findViewById(R.id.layoutCamera);
            if (checkBox.isChecked()) {
                layoutCamera.setVisibility(View.VISIBLE);
                _init(mCon);
            } else {
                layoutCamera.setVisibility(View.INVISIBLE);
            }
        }

        int cameraFeatures = mSettings.getInt("cameraFeatures", 0);
        // The saved choice is restored before the group's listener is attached below, so it runs
        // no permission checks and writes nothing. A stored value other than 0, 1 or 2 leaves no
        // button checked.
        if (cameraFeatures == 0) {
            RadioButton radioButtonNo = findViewById(R.id.radioButtonNo);
            radioButtonNo.setChecked(true);
        } else if (cameraFeatures == 1) {
            RadioButton radioButtonYes = findViewById(R.id.radioButtonYes);
            radioButtonYes.setChecked(true);
        } else if (cameraFeatures == 2) {
            RadioButton radioButtonYes2 = findViewById(R.id.radioButtonYes2);
            radioButtonYes2.setChecked(true);
        }

        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton1 = findViewById(R.id.radioButtonNo);
                RadioButton radioButton2 = findViewById(R.id.radioButtonYes);
                RadioButton radioButton3 = findViewById(R.id.radioButtonYes2);
                SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                if (radioButton1.isChecked()) {
                    editor.putInt("cameraFeatures", 0);
                } else if (radioButton2.isChecked()) {
                    // On a missing permission the group's check is cleared and nothing is stored, so
                    // the stored value stays as it was. The user has to choose again after
                    // granting.
                    if (ContextCompat.checkSelfPermission(mAct, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(mAct, new String[]{Manifest.permission.CAMERA}, 1999);
                        group.clearCheck();
                        return;
                    }
                    editor.putInt("cameraFeatures", 1);
                } else if (radioButton3.isChecked()) {
                    // Both the overlay check and the camera permission must pass before 2 is
                    // stored. Overlay is checked first.
                    if (!MainActivity.CheckPermissionOverlay(mAct)) {
                        group.clearCheck();
                        return;
                    }
                    if (ContextCompat.checkSelfPermission(mAct, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(mAct, new String[]{Manifest.permission.CAMERA}, 1999);
                        group.clearCheck();
                        return;
                    }
                    editor.putInt("cameraFeatures", 2);
                }
                editor.commit();
            }
        });

        RadioGroup radioGroup2 = findViewById(R.id.radioGroup2);
        radioGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton1 = findViewById(R.id.radioButtonFront);
                RadioButton radioButton2 = findViewById(R.id.radioButtonBack);
                RadioButton radioButton3 = findViewById(R.id.radioButtonOTG);
                if (radioButton1.isChecked()) {
                    // The preview is rebuilt only when the facing actually changes. CAMERA_FACING
                    // is set between destroy and init so the new preview picks up the new value.
                    if (CAMERA_FACING != CameraCharacteristics.LENS_FACING_FRONT) {
                        DestroySurfaceView();
                        CAMERA_FACING = CameraCharacteristics.LENS_FACING_FRONT;
                        initSurfaceView();
                    }
                } else if (radioButton2.isChecked()) {
                    if (CAMERA_FACING != CameraCharacteristics.LENS_FACING_BACK) {
                        DestroySurfaceView();
                        CAMERA_FACING = CameraCharacteristics.LENS_FACING_BACK;
                        initSurfaceView();
                    }
                } else if (radioButton3.isChecked()) {
                    boolean hasExternalCamera = getPackageManager().hasSystemFeature("android.hardware.camera.external");
                    if(!hasExternalCamera){
                        Toast.makeText(getApplicationContext(), getString(R.string.help_text_10), Toast.LENGTH_LONG).show();
                        return;
                    }
                    CameraManager camManager = (CameraManager) mAct.getSystemService(Context.CAMERA_SERVICE);
                    String cameraId;
                    String camera_ext = "";
                    try {
                        // The id found here is only shown in the toast and is never passed on. The
                        // preview receives just the facing value.
                        for (int i = 0; i < camManager.getCameraIdList().length; i++) {
                            cameraId = camManager.getCameraIdList()[i];
                            CameraCharacteristics cam = camManager.getCameraCharacteristics(cameraId);
                            // cam.get returns an Integer, so a camera without this key unboxes
                            // null and throws. The catch below then ends the search.
                            int facing = cam.get(CameraCharacteristics.LENS_FACING);
                            if ( facing == CameraCharacteristics.LENS_FACING_EXTERNAL){
                                camera_ext = cameraId;
                                Toast.makeText(getApplicationContext(), "LENS_FACING_EXTERNAL : " + camera_ext, Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // stop searching on any camera access error
                    }
                    // This runs whether or not the loop found an external camera, since only the
                    // system feature check above can stop it.
                    if (CAMERA_FACING != CameraCharacteristics.LENS_FACING_EXTERNAL) {
                        DestroySurfaceView();
                        CAMERA_FACING = CameraCharacteristics.LENS_FACING_EXTERNAL;
                        initSurfaceView();
                    }
                }
            }
        });
        Button bTake = findViewById(R.id.buttonTake);
        bTake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCameraPreview != null) {
                    mCameraPreview.takePicture();
                }
            }
        });

        // With no extras this is the settings screen. With extras it runs as the popup camera.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            boolean onTakeFinish = mSettings.getBoolean("onTakeFinish", false);
            boolean onTakeStart = mSettings.getBoolean("onTakeStart", false);
            boolean onTakeRemote = mSettings.getBoolean("onTakeRemote", false);
            boolean onSendPhoto = mSettings.getBoolean("onSendPhoto", false);
            boolean onRealtime = mSettings.getBoolean("onRealtime", false);
            boolean onWaitFace = mSettings.getBoolean("onWaitFace", false);
            boolean onMuteFace = mSettings.getBoolean("onMuteFace", false);
            boolean onAirbuttonFace = mSettings.getBoolean("onAirbuttonFace", false);
            boolean onStoppedFrontCamera = mSettings.getBoolean("onStoppedFrontCamera", false);
            boolean onStoppedBackCamera = mSettings.getBoolean("onStoppedBackCamera", false);
            Switch sFinish = findViewById(R.id.onTakeFinish);
            // Each listener is attached before setChecked restores the saved value. Restoring a
            // true value therefore runs the listener, which writes the same value back, and for
            // the stop switches it also applies the mutual exclusion.
            sFinish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("onTakeFinish", isChecked);
                    editor.commit();
                }
            });
            sFinish.setChecked(onTakeFinish);

            Switch sStart = findViewById(R.id.onTakeStart);
            sStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("onTakeStart", isChecked);
                    editor.commit();
                }
            });
            sStart.setChecked(onTakeStart);

            Switch sRemote = findViewById(R.id.onTakeRemote);
            sRemote.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                    // "empty" is the default used when no restApi is stored. While it is missing,
                    // onTakeRemote is never written in either direction, and restoring a saved
                    // true turns the switch back off with a toast.
                    String restApi = settings.getString("restApi", "empty");
                    if ("empty".equals(restApi)) {
                        Switch sRemote = findViewById(R.id.onTakeRemote);
                        sRemote.setChecked(false);
                        Toast.makeText(getApplicationContext(), getString(R.string.help_text_103), Toast.LENGTH_LONG).show();
                    } else {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("onTakeRemote", isChecked);
                        editor.commit();
                    }
                }
            });
            sRemote.setChecked(onTakeRemote);

            Switch sSendPhoto = findViewById(R.id.onSendPhoto);
            sSendPhoto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("onSendPhoto", isChecked);
                    editor.commit();
                }
            });
            sSendPhoto.setChecked(onSendPhoto);
            Switch sRealtime = findViewById(R.id.onRealtime);
            sRealtime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("onRealtime", isChecked);
                    editor.commit();
                }
            });
            sRealtime.setChecked(onRealtime);

            Switch sWaitFace = findViewById(R.id.onWaitFace);
            sWaitFace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("onWaitFace", isChecked);
                    editor.commit();
                }
            });
            sWaitFace.setChecked(onWaitFace);


            Switch sMuteFace = findViewById(R.id.onMuteFace);
            sMuteFace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("onMuteFace", isChecked);
                    editor.commit();
                }
            });
            sMuteFace.setChecked(onMuteFace);

            Switch sAirButtonFace = findViewById(R.id.onAirbuttonFace);
            sAirButtonFace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("onAirbuttonFace", isChecked);
                    editor.commit();
                }
            });
            sAirButtonFace.setChecked(onAirbuttonFace);


            Switch sDisableFeaturesFC = findViewById(R.id.onStoppedFrontCamera);
            sDisableFeaturesFC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("onStoppedFrontCamera", isChecked);
                    // The front and back stop switches are kept mutually exclusive. onAirCamera is
                    // true while either is on and is cleared only when both are off.
                    if (isChecked) {
                        Switch sDisableFeatures_BC = findViewById(R.id.onStoppedBackCamera);
                        sDisableFeatures_BC.setChecked(false);
                        editor.putBoolean("onAirCamera", true);
                    } else {
                        boolean onStoppedBackCamera = mSettings.getBoolean("onStoppedBackCamera", false);
                        if (!onStoppedBackCamera) {
                            editor.putBoolean("onAirCamera", false);
                        }
                    }
                    // This commit runs after the nested back-camera listener has already written
                    // onAirCamera false, because that listener still saw front as off in storage.
                    // So the true written here is the value that ends up stored.
                    editor.commit();
                }
            });
            sDisableFeaturesFC.setChecked(onStoppedFrontCamera);


            Switch sDisableFeaturesBC = findViewById(R.id.onStoppedBackCamera);
            sDisableFeaturesBC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    SharedPreferences settings = getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("onStoppedBackCamera", isChecked);
                    // Committing before unchecking the front switch matters. The front listener's
                    // else branch reads onStoppedBackCamera from storage, sees it true, and so
                    // leaves onAirCamera alone.
                    editor.commit();
                    if (isChecked) {
                        Switch sDisableFeatures_FC = findViewById(R.id.onStoppedFrontCamera);
                        sDisableFeatures_FC.setChecked(false);
                        editor.putBoolean("onAirCamera", true);
                    } else {
                        boolean onStoppedFrontCamera = mSettings.getBoolean("onStoppedFrontCamera", false);
                        if (!onStoppedFrontCamera) {
                            editor.putBoolean("onAirCamera", false);
                        }
                    }
                    editor.commit();
                }
            });
            sDisableFeaturesBC.setChecked(onStoppedBackCamera);

        } else {
            String type = extras.getString("type");
            // Any other type value leaves only the common setup above in place.
            if ("popupCamera".equals(type)) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ACTION_POPUPCAMERA_CLOSE);
                // The close broadcast is received only in popup mode.
                registerReceiver(receiver, intentFilter);
                // Bundle.getInt yields 0 when "facing" is absent.
                int facing = extras.getInt("facing");
                _take = extras.getBoolean("take");
                _cameraMode = true;
                // Set before _init so the new surface opens this facing.
                CAMERA_FACING = facing;
                _init(mCon);
                LinearLayout layout_camera1 = findViewById(R.id.layout_camera1);
                LinearLayout layout_camera2 = findViewById(R.id.layout_camera2);
                radioGroup = findViewById(R.id.radioGroup);
                TextView textView24 = findViewById(R.id.textView24);
                CheckBox checkBox1 = findViewById(R.id.checkBox1);
                layout_camera1.setVisibility(View.GONE);
                layout_camera2.setVisibility(View.GONE);
                radioGroup.setVisibility(View.GONE);
                checkBox1.setVisibility(View.GONE);
                if (_take) {
                    textView24.setVisibility(View.GONE);

                    TextView textView25 = findViewById(R.id.textView25);
                    textView25.setVisibility(View.GONE);

                    LinearLayout layoutCamera2 = findViewById(R.id.layoutCamera2);
                    layoutCamera2.setVisibility(View.GONE);
                } else {
                    textView24.setText(getString(R.string.help_message_4));
                }
                // radioGroup2's listener is already attached, so checking a button here fires it.
                // CAMERA_FACING already equals the chosen facing, so no teardown or rebuild
                // happens.
                if (CAMERA_FACING == CameraCharacteristics.LENS_FACING_FRONT) {
                    RadioButton radioButton1 = findViewById(R.id.radioButtonFront);
                    radioButton1.setChecked(true);
                } else if (CAMERA_FACING == CameraCharacteristics.LENS_FACING_BACK) {
                    RadioButton radioButton2 = findViewById(R.id.radioButtonBack);
                    radioButton2.setChecked(true);
                } else if (CAMERA_FACING == CameraCharacteristics.LENS_FACING_EXTERNAL){
                    RadioButton radioButtonOTG = findViewById(R.id.radioButtonOTG);
                    radioButtonOTG.setChecked(true);
                }
                Button btnOnlyTake = findViewById(R.id.buttonOnlyTake);
                btnOnlyTake.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (_take && mCameraPreview != null) {
                            mCameraPreview.takePicture();
                            // Blocks the main thread for 1.5 s after starting the capture, before
                            // finishing. _take is cleared so a second tap does not shoot again.
                            SystemClock.sleep(1500);
                            _take = false;
                        }
                        SService.AirCameraTurnOff();
                        finish();
                    }
                });
                FrameLayout camera_preview = findViewById(R.id.camera_preview);
                camera_preview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (_take && mCameraPreview != null) {
                            mCameraPreview.takePicture();
                            SystemClock.sleep(1500);
                            _take = false;
                        }
                        SharedPreferences settings = mCon.getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // Only a tap on the preview area records this time. buttonOnlyTake closes
                        // without writing it.
                        editor.putLong("manualCameraOffTime", System.currentTimeMillis());
                        editor.commit();
                        SService.AirCameraTurnOff();
                        finish();
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // However the popup goes, it may show again. The close receiver is registered in popup
        // mode only.
        if (_cameraMode) {
            SService.AirCameraTurnOff();
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the popup camera. In settings mode it leaves
        // through irun after 500 ms.
        if (!_cameraMode) {
            handler.removeCallbacks(irun);
            handler.postDelayed(irun, 500);
        }
    }

    Runnable irun = new Runnable() {
        public void run() {
            Intent intent = new Intent(AirCameraActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
            // Called right after finish so the fade applies to this exit.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };

    Runnable irun2 = new Runnable() {
        public void run() {
            Intent intent = new Intent(AirCameraActivity.this, MainActivity.class);
            // The extra tells MainActivity it was opened from the upgrade button.
            intent.putExtra("type", "upgrade2");
            startActivity(intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };
}
