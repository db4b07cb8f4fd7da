package com.selronor.lexi_bike;

import android.content.Context;
import android.view.SurfaceView;

public class SCameraView {
    public SCameraView(Context ctx, int lensFacing, SurfaceView surfaceView, int width, int height) {
    }

    public void takePicture() {
    }

    public void Finish() {
    }
}
