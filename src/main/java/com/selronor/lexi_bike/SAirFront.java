package com.selronor.lexi_bike;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;

/** The front camera popup: AirCameraActivity in popup mode, once while it shows. */
public class SAirFront {
    /** True while the popup shows; SService.AirCameraTurnOff clears it. */
    static boolean mShowing = false;

    public static void TurnOn(Context ctx) {
        if (mShowing) return;
        mShowing = true;
        Intent intent = SUtil.GetInnerIntent(ctx, "AirCameraActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", "popupCamera");
        intent.putExtra("facing", CameraCharacteristics.LENS_FACING_FRONT);
        intent.putExtra("take", false);
        ctx.startActivity(intent);
    }
}
