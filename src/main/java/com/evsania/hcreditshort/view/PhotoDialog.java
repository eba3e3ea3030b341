/*
 * Offers take-photo, pick-from-album and cancel. Take-photo is handed to the listener set by
 * setOnTakePhotoListener, album opens the system image picker from the hosting Activity, and
 * cancel just closes the dialog.
 */
package com.evsania.hcreditshort.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;

import com.evsania.hcreditshort.R;

/**
 * 头像来源:拍照交给监听器;从相册选择以请求码 1 打开相册,结果回到所在 Activity
 */
public class PhotoDialog extends Dialog implements View.OnClickListener {

    private Activity activity;
    private View.OnClickListener takePhotoListener;

    public PhotoDialog(Context context) {
        super(context);
        // The cast requires an Activity context, and any other context fails here. The Activity is
        // kept because startActivityForResult belongs to it, so the picked image returns to that
        // Activity's onActivityResult.
        activity = (Activity) context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_photo_dialog);
        findViewById(R.id.view_photo_take).setOnClickListener(this);
        findViewById(R.id.view_photo_album).setOnClickListener(this);
        findViewById(R.id.view_photo_cancel).setOnClickListener(this);
    }

    public void setOnTakePhotoListener(View.OnClickListener listener) {
        takePhotoListener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.view_photo_take) {
            if (takePhotoListener != null) {
                // The dialog stays open here; dismissing after a photo is left to the listener,
                // and with no listener the tap does nothing.
                takePhotoListener.onClick(v);
            }
        } else if (id == R.id.view_photo_album) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            activity.startActivityForResult(intent, 1);
            dismiss();
        } else {
            dismiss();
        }
    }
}
