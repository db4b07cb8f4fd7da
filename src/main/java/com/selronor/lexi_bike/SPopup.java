/*
 * Wraps one Android Dialog built from a popup layout holding a title, an icon, a message, three
 * buttons, a camera preview frame and an optional banner ad. Each setter writes straight into the
 * dialog's views and also keeps the value or listener in a field. show() displays the dialog and
 * then attaches click handlers that call the stored listener and dismiss. The hide methods and
 * setCamera switch parts of the layout off, so callers combine them with the setters to choose
 * which controls appear.
 */
package com.selronor.lexi_bike;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SPopup {
    Context _context = null;
    /**
     * Created once in the constructor and never replaced, so every method reads and changes the
     * views of this same dialog.
     */
    Dialog _dilaog01;
    SCameraView _camera = null;
    Bitmap _image = null;
    String _message = null;
    String _title = null;
    /**
     * These listeners are read only when a button is tapped, not when show() runs, so a listener
     * set after show() still takes effect.
     */
    DialogInterface.OnClickListener _onYes = null;
    DialogInterface.OnClickListener _onNo = null;
    DialogInterface.OnClickListener _onNeutral = null;

    public SPopup(Context context, boolean hideAds) {
        _context = context;
        // When hideAds is true no ad request is built or sent, and the banner view keeps its
        // layout state.
        _init(_context, hideAds);
    }

    void _init(Context context, boolean hideAds) {
        _dilaog01 = new Dialog(context);
        _dilaog01.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Every later findViewById call depends on this layout containing the ids it asks for.
        _dilaog01.setContentView(R.layout.dialog_popup);

        // Ads are loaded only when the flag is false
        if (!hideAds) {
            AdView adViewMain = _dilaog01.findViewById(R.id.adView2);
            // A layout without the banner id returns null here, and the dialog then works without
            // an ad.
            if(adViewMain!=null) {
                Bundle extras = new Bundle();
                // Limits served ads to AdMob's "MA" maximum content rating.
                extras.putString("max_ad_content_rating", "MA");

                AdRequest adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();

                adViewMain.loadAd(adRequest);
            }
        }
    }

    public SurfaceView GetSurfaceView() {
        // Returns null if the layout has no view with this id.
        return _dilaog01.findViewById(R.id.camera_preview_main);
    }

    public void HideNeutralButton() {
        Button _buttonNeutral = _dilaog01.findViewById(R.id.noNeutral);
        _buttonNeutral.setVisibility(View.GONE);
    }

    public void HideNoButton() {
        Button _buttonNo = _dilaog01.findViewById(R.id.noBtn);
        _buttonNo.setVisibility(View.GONE);
    }

    public void hideUI() {
        TextView tv1 = _dilaog01.findViewById(R.id.textView_title);
        ImageView iv1 = _dilaog01.findViewById(R.id.imageView5);
        TextView tv2 = _dilaog01.findViewById(R.id.textView_message);
        // Hides title, icon, message and both layout groups in one call, leaving room for the
        // camera preview.
        LinearLayout ll1 = _dilaog01.findViewById(R.id.layout1);
        LinearLayout ll2 = _dilaog01.findViewById(R.id.layout2);
        tv1.setVisibility(View.GONE);
        iv1.setVisibility(View.GONE);
        tv2.setVisibility(View.GONE);
        ll1.setVisibility(View.GONE);
        ll2.setVisibility(View.GONE);
    }

    public void close() {
        _dilaog01.dismiss();
    }

    public void setCamera(SCameraView camera) {
        _camera = camera;
        FrameLayout _preview = _dilaog01.findViewById(R.id.camera_preview);
        // Makes the preview frame visible and then hides the text controls, so the dialog shows
        // only the camera area and any buttons still visible.
        _preview.setVisibility(View.VISIBLE);

        hideUI();
    }

    public void setTitle(String title) {
        _title = title;
        TextView _titleView = _dilaog01.findViewById(R.id.textView_title);
        _titleView.setText(title);
    }
    public void setIcon(Bitmap bmp) {
        _image = bmp;
        ImageView _iconView = _dilaog01.findViewById(R.id.imageView5);
        _iconView.setImageBitmap(_image);
    }
    public void setMessage(String message) {
        _message = message;
        TextView _textView = _dilaog01.findViewById(R.id.textView_message);
        _textView.setText(message);
    }

    public void setPositiveButton(String label, DialogInterface.OnClickListener listener) {
        _onYes = listener;
        Button _buttonYes = _dilaog01.findViewById(R.id.yesBtn);
        _buttonYes.setText(label);
    }

    public void setNegativeButton(String label, DialogInterface.OnClickListener listener) {
        _onNo = listener;
        Button _buttonNo = _dilaog01.findViewById(R.id.noBtn);
        _buttonNo.setText(label);
    }

    public void setNeutralButton(String label, DialogInterface.OnClickListener listener) {
        _onNeutral = listener;
        Button _btnNeutral = _dilaog01.findViewById(R.id.noNeutral);
        _btnNeutral.setText(label);
    }

    public void show() {
        try {
            // The click handlers are attached after the dialog is shown, and each reads its
            // listener field at the moment of the tap.
            _dilaog01.show();
            Button _buttonNo = _dilaog01.findViewById(R.id.noBtn);
            _buttonNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The listener receives a null dialog and 0 as the button index, so it cannot
                    // use either to tell the buttons apart; the dialog is dismissed after the
                    // listener returns.
                    _onNo.onClick(null, 0);
                    _dilaog01.dismiss();
                }
            });
            Button _buttonYes = _dilaog01.findViewById(R.id.yesBtn);
            _buttonYes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    _onYes.onClick(null, 0);
                    _dilaog01.dismiss();
                }
            });
            Button _btnNeutral = _dilaog01.findViewById(R.id.noNeutral);
            _btnNeutral.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    _onNeutral.onClick(null, 0);
                    _dilaog01.dismiss();
                }
            });
        }
        catch(Exception e) {
        }
    }


}
