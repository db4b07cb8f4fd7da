/*
 * Exercises SCameraView through the two screens that host it, using cameras registered in the
 * shadow CameraManager and surface callbacks fired by hand. Each test builds the activity, fires
 * surfaceCreated through createSurface, then waits in previewCamera for the preview session and
 * reads which camera it opened. A switch of facing is expected to end the old preview's thread,
 * open the other camera and leave one holder callback.
 */
package com.selronor.lexi_bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** SCameraView as LiveActivity and the popup mode of AirCameraActivity use it. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Resets the static facing fields and SAirFront.mShowing, which the tests may change, so
        // one test's choice does not carry into the next.
        ReflectionHelpers.setStaticField(LiveActivity.class, "CAMERA_FACING", 0);
        ReflectionHelpers.setStaticField(AirCameraActivity.class, "CAMERA_FACING", 2);
        SAirFront.mShowing = false;
    }

    /** The back camera is listed first, so picking the front one needs the facing. */
    private void addCameras() {
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        String[] ids = { "back", "front" };
        int[] facings = { CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT };
        for (int i = 0; i < ids.length; i++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            // Each camera reports its lens facing in the characteristics that the code under test
            // can read.
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facings[i]);
            shadowOf(manager).addCamera(ids[i], characteristics);
        }
    }

    /** What the system does once the view has a surface. */
    private static void createSurface(Activity activity) {
        SurfaceView view = activity.findViewById(R.id.camera_preview_main);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes holder callbacks while handling
        // surfaceCreated does not change the list being walked.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** How many callbacks the view's holder has. */
    private static int callbacks(Activity activity) {
        SurfaceView view = activity.findViewById(R.id.camera_preview_main);
        // The tests expect 1 both before and after a switch of facing, so a switch must not leave
        // the old callback beside a new one.
        return shadowOf(view).getFakeSurfaceHolder().getCallbacks().size();
    }

    /** The id of the camera whose preview runs, once its session is configured. */
    private static String previewCamera(SCameraView preview) throws InterruptedException {
        // Polls up to 200 × 10 ms, about 2 s, because the session is configured off the test
        // thread; the assert fails if it never is.
        for (int i = 0; i < 200 && preview.mSession == null; i++) Thread.sleep(10);
        assertNotNull(preview.mSession);
        // Returns the id given in addCameras, "back" or "front", of the device that the preview
        // opened.
        return preview.mDevice.getId();
    }

    @Test
    public void liveShowsFrontThenBack() throws Exception {
        addCameras();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        // With permission and both cameras, the camera area is visible and the first preview is
        // expected on the front camera.
        assertEquals(View.VISIBLE, live.findViewById(R.id.layoutCamera).getVisibility());
        createSurface(live);
        SCameraView front = live.mCameraPreview;
        assertEquals("front", previewCamera(front));

        // The surface is kept over the switch, so no surfaceCreated comes: the preview is built at once.
        live.findViewById(R.id.radioButtonBack).performClick();
        // The old preview's thread is expected to end within 2 s, and a new SCameraView is
        // installed for the back camera.
        front.mThread.join(2000);
        assertFalse(front.mThread.isAlive());
        assertEquals("back", previewCamera(live.mCameraPreview));
        assertEquals(1, callbacks(live));

        // Reopened on the back camera, the front one can be chosen.
        live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        // The fresh activity is expected to open the back camera, so the chosen facing outlives
        // the first activity.
        createSurface(live);
        SCameraView back = live.mCameraPreview;
        assertEquals("back", previewCamera(back));
        live.findViewById(R.id.radioButtonFront).performClick();
        back.mThread.join(2000);
        assertEquals("front", previewCamera(live.mCameraPreview));
    }

    @Test
    public void popupWithPreviewBoxSwitchesFacingWithOneCallback() throws Exception {
        addCameras();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(app, AirCameraActivity.class).putExtra("type", "popupCamera")
                .putExtra("facing", CameraCharacteristics.LENS_FACING_FRONT);
        // The facing extra asks for the front camera; one holder callback is expected even before
        // the surface exists.
        AirCameraActivity popup = Robolectric.buildActivity(AirCameraActivity.class, intent).setup().get();
        assertEquals(1, callbacks(popup));
        createSurface(popup);
        SCameraView front = popup.mCameraPreview;
        assertEquals("front", previewCamera(front));
        popup.findViewById(R.id.radioButtonBack).performClick();
        front.mThread.join(2000);
        assertFalse(front.mThread.isAlive());
        assertEquals("back", previewCamera(popup.mCameraPreview));
        assertEquals(1, callbacks(popup));
    }

    @Test
    public void cameraChoiceRefusedThenTakenOnceAllowed() {
        AirCameraActivity settings = Robolectric.buildActivity(AirCameraActivity.class).setup().get();
        SharedPreferences prefs = app.getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE);
        int before = prefs.getInt("cameraFeatures", 0);
        // Without the CAMERA permission the Yes choice is refused and cameraFeatures keeps its
        // earlier value; once permission is granted, the same click stores 1.
        settings.findViewById(R.id.radioButtonYes).performClick();
        assertEquals(before, prefs.getInt("cameraFeatures", 0));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        settings.findViewById(R.id.radioButtonYes).performClick();
        assertEquals(1, prefs.getInt("cameraFeatures", 0));
    }

    @Test
    public void popupClosesOnTap() throws Exception {
        addCameras();
        // TurnOn is expected to start the popup activity; its intent is taken from the shadow app
        // and used to build it.
        SAirFront.TurnOn(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        AirCameraActivity popup = Robolectric.buildActivity(AirCameraActivity.class, intent).setup().get();
        createSurface(popup);
        assertEquals("front", previewCamera(popup.mCameraPreview));

        // A tap on the preview is expected to finish the popup, record manualCameraOffTime and
        // clear SAirFront.mShowing.
        popup.findViewById(R.id.camera_preview).performClick();
        assertTrue(popup.isFinishing());
        assertTrue(app.getSharedPreferences("SLexiPrefsFile", Context.MODE_PRIVATE).contains("manualCameraOffTime"));
        assertFalse(SAirFront.mShowing);
    }

    @Test
    public void noPermissionOrCameraOpensNothing() throws Exception {
        // No camera permission is granted and no cameras are registered here.
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        assertEquals(View.INVISIBLE, live.findViewById(R.id.layoutCamera).getVisibility());
        // checkBox1 does not make the camera area visible without permission, and a surface then
        // creates no preview.
        live.findViewById(R.id.checkBox1).performClick();
        assertEquals(View.INVISIBLE, live.findViewById(R.id.layoutCamera).getVisibility());
        createSurface(live);
        assertNull(live.mCameraPreview);

        Intent intent = new Intent(app, AirCameraActivity.class).putExtra("type", "popupCamera");
        AirCameraActivity popup = Robolectric.buildActivity(AirCameraActivity.class, intent).setup().get();
        createSurface(popup);
        // In popup mode a preview object exists, but its thread ends within 2 s without opening a
        // device.
        SCameraView none = popup.mCameraPreview;
        none.mThread.join(2000);
        assertFalse(none.mThread.isAlive());
        assertNull(none.mDevice);
        // The tap still closes the popup when no camera opened.
        popup.findViewById(R.id.camera_preview).performClick();
        assertTrue(popup.isFinishing());
    }
}
