/*
 * Restricts the camera preview to the back camera and adds still capture on the camera that the
 * parent's surface callbacks opened.
 */
package com.evsania.hcreditshort.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

/**
 * 拍身份证用的后置相机预览;拍照后预览停住,界面重新出现时重新开始
 */
public class CameraSurfacePreview extends CameraSurfaceVideoPreview {

    public CameraSurfacePreview(Context context) {
        super(context);
    }

    public CameraSurfacePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return 0;
    }

    public void takePicture(Camera.PictureCallback callback) {
        if (camera != null) {
            // Only the JPEG callback is passed, so the picture arrives as compressed image data;
            // with no open camera the call does nothing.
            camera.takePicture(null, null, callback);
        }
    }
}
