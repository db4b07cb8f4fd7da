package com.selronor.lexi_bike;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * A camera2 preview on a SurfaceView whose surface already exists, and JPEG pictures saved in the
 * app's pictures folder. Every camera call and callback runs on one background thread, which ends
 * when the camera reports itself closed.
 */
public class SCameraView {
    Context mCtx;
    Surface mPreview;
    HandlerThread mThread;
    Handler mHandler;
    ImageReader mReader;
    CameraDevice mDevice;
    CameraCaptureSession mSession;
    Integer mOrientation;
    volatile boolean mClosed = false;

    /**
     * Opens the camera whose LENS_FACING equals lensFacing, or the first one. Without a camera or
     * the permission nothing opens and nothing throws.
     */
    public SCameraView(Context ctx, int lensFacing, SurfaceView surfaceView, int width, int height) {
        mCtx = ctx;
        mPreview = surfaceView.getHolder().getSurface();
        mThread = new HandlerThread("SCameraView");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        CameraManager manager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            if (ids.length == 0) {
                end();
                return;
            }
            String id = ids[0];
            for (String each : ids) {
                Integer facing = manager.getCameraCharacteristics(each).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == lensFacing) {
                    id = each;
                    break;
                }
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            mOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // The largest JPEG size the camera offers; the display size if it lists none.
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {
                width = 0;
                height = 0;
                for (Size size : map.getOutputSizes(ImageFormat.JPEG)) {
                    if (size.getWidth() * size.getHeight() > width * height) {
                        width = size.getWidth();
                        height = size.getHeight();
                    }
                }
            }
            mReader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 1);
            mReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    save(reader);
                }
            }, mHandler);
            manager.openCamera(id, mStateCallback, mHandler);
        } catch (CameraAccessException | SecurityException e) {
            end();
        }
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mDevice = camera;
            // Finish came before the camera opened.
            if (mClosed) {
                camera.close();
                return;
            }
            try {
                camera.createCaptureSession(Arrays.asList(mPreview, mReader.getSurface()), mSessionCallback, mHandler);
            } catch (CameraAccessException e) {
                camera.close();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
        }

        @Override
        public void onClosed(CameraDevice camera) {
            end();
        }
    };

    private final CameraCaptureSession.StateCallback mSessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            if (mClosed) return;
            mSession = session;
            try {
                CaptureRequest.Builder builder = mDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                builder.addTarget(mPreview);
                session.setRepeatingRequest(builder.build(), null, mHandler);
            } catch (CameraAccessException e) {
                mDevice.close();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            mDevice.close();
        }
    };

    /** Asks for one JPEG and returns at once; the camera thread saves it when it arrives. */
    public void takePicture() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mSession == null || mClosed) return;
                try {
                    CaptureRequest.Builder builder = mDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                    builder.addTarget(mReader.getSurface());
                    // Upright for a phone held upright.
                    builder.set(CaptureRequest.JPEG_ORIENTATION, mOrientation);
                    mSession.capture(builder.build(), null, mHandler);
                } catch (CameraAccessException e) {
                    // the camera went away: no picture
                }
            }
        });
    }

    /** Writes the JPEG to Pictures/IMG_<time>.jpg in the app's external files folder. */
    private void save(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) return;
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        image.close();
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
        File file = new File(mCtx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            // no storage: the picture is lost
        }
    }

    /** Closes the session and the camera; the reader and the thread follow in onClosed. */
    public void Finish() {
        if (mClosed) return;
        mClosed = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mSession != null) mSession.close();
                // Without a device yet, onOpened closes it when it comes.
                if (mDevice != null) mDevice.close();
            }
        });
    }

    private void end() {
        mClosed = true;
        if (mReader != null) mReader.close();
        mThread.quitSafely();
    }
}
