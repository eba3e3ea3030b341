/*
 * Ties a Camera's lifetime to this SurfaceView's surface. When the surface appears, the holder
 * callback opens the camera chosen by getCameraId, orients it and starts the preview; when the
 * surface goes away, it stops and releases the camera. Subclasses change only the camera choice
 * and read the shared camera field, which is null whenever no camera is open. The optional
 * Callback learns after every surface creation whether opening succeeded.
 */
package com.evsania.hcreditshort.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * 相机预览:界面出现时打开相机(录视频时优先前置)并开始预览,界面消失时释放。
 * 打不开相机时回调 onCameraAvailable(false)
 */
public class CameraSurfaceVideoPreview extends SurfaceView implements SurfaceHolder.Callback {

    public interface Callback {
        void onSurfaceCreated();

        void onCameraAvailable(boolean isAvailable);
    }

    protected Camera camera;
    private Callback callback;

    public CameraSurfaceVideoPreview(Context context) {
        this(context, null);
    }

    public CameraSurfaceVideoPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setCreateCallback(Callback callback) {
        this.callback = callback;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * 录视频用前置摄像头,没有时用第一个
     */
    protected int getCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            int cameraId = getCameraId();
            camera = Camera.open(cameraId);
            camera.setDisplayOrientation(getDisplayOrientation(cameraId));
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            // A failure after open has succeeded still leaves a camera held, so it is released
            // here, and the resulting null field reports the failure to the callback.
            releaseCamera();
        }
        if (callback != null) {
            // Both callbacks fire on success and on failure alike, with surface creation reported
            // first.
            callback.onSurfaceCreated();
            callback.onCameraAvailable(camera != null);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private int getDisplayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int degrees = 0;
        if (rotation == Surface.ROTATION_90) {
            degrees = 90;
        } else if (rotation == Surface.ROTATION_180) {
            degrees = 180;
        } else if (rotation == Surface.ROTATION_270) {
            degrees = 270;
        }
        // Front cameras are mirrored, so the sum is reversed: a front sensor at 270 with no
        // display rotation gives (360 - 270) % 360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera: a sensor at 90 on a display rotated 90 gives (90 - 90 + 360) % 360 = 0.
        return (info.orientation - degrees + 360) % 360;
    }
}
