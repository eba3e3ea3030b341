/*
 * Captures both sides of an ID card in landscape, or a single side again when the caller passes a
 * takeType other than 3, and returns the uploaded image ids to the caller. Each shot is saved to a
 * file and shown in PictureLandscapePreviewActivity. Once the user accepts it, its path is kept
 * and uploaded through cardUploader, and a successful front upload then asks faceService for
 * recognition. Replies arrive in handleMessage, where frontSide tells which side a reply is for
 * and frontChecked holds a kept back until the front has finished. The screen closes through
 * finishWithResult in the normal flow, or through finishWithIdCard on a retake, cancel or back
 * press.
 */
package com.evsania.hcreditshort.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.api.idcard.data.IDCardResult;
import com.evsania.hcreditshort.business.account.AccountService;
import com.evsania.hcreditshort.business.card.CardSubmitter;
import com.evsania.hcreditshort.helper.BitmapSaveTask;
import com.evsania.hcreditshort.model.IDCardInfo;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.net.base.ResultItem;
import com.evsania.hcreditshort.platform.util.FileCleaner;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.utils.MediaFileUtils;
import com.evsania.hcreditshort.view.CameraSurfacePreview;
import com.evsania.hcreditshort.view.CameraSurfaceVideoPreview;
import com.evsania.hcreditshort.view.IdCardTipDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LandscapeCameraActivity extends BasicActivity implements Camera.PictureCallback, View.OnClickListener {

    private Activity activity = this;
    /**
     * 0 means off and 2 means torch on; toggleFlash only ever switches between these two values.
     */
    private int flashMode = 0;
    /**
     * 1 for the front and 2 for the back; readIntent may change it, and in the normal flow
     * onActivityResult moves it from 1 to 2 once the front is accepted.
     */
    private int takeType = 1; //拍摄类型
    private TextView takePictureButton;
    private ImageView flashButton;
    private TextView cancelButton;
    private CameraSurfacePreview cameraPreview;
    /**
     * Set by uploadImage just before each upload, so handleMessage can tell whether an upload
     * reply is for the front or the back.
     */
    private boolean frontSide = true; // 正反面标识
    private ImageView skeletonImageView;// 骨架imageview
    private TextView bottomTextView;
    private TextView titleTextView;

    /**
     * Image ids from the upload replies; each stays null until that side's upload succeeds and is
     * passed back as it stands.
     */
    private String frontImageId;
    private String backImageId;
    private String frontFilePath; // 前面文件目录
    /**
     * Non-null once a back photo has been accepted; checkedFront uses this to decide whether a
     * back is waiting.
     */
    private String backFilePath; // 反面文件目录
    /**
     * Filled only when the recognition reply carries card info; otherwise null is returned to the
     * caller.
     */
    private IDCardInfo idCardInfo;
    /**
     * Lets onCameraAvailable show the tip dialog only the first time the camera reports it is
     * available.
     */
    private boolean needsTipDialog = true; // 是否要弹出提示框
    /**
     * True when the caller asked for one side only; each accepted photo is then uploaded at once,
     * and the screen closes after that side.
     */
    private boolean isRetake = false; // 重拍
    /**
     * The front's upload and recognition have answered (or its upload failed). Until then a kept
     * back waits, so only one upload is ever under way and frontSide names its side.
     */
    private boolean frontChecked = false;

    private IdCardTipDialog tipDialog;

    // 上传身份证的
    private AccountService cardUploader;
    // 人脸识别
    private CardSubmitter faceService;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landscape_camera);

        // readIntent runs first so takeType is settled before any camera callback shows the tip
        // dialog.
        readIntent();
        initViews();
    }

    /**
     * 接收页面穿的值
     */
    private void readIntent() {
        if(getIntent() != null) {
            // A missing extra gives 3, the normal two-side flow, which is stored as 1 so capture
            // starts with the front; any other value, such as 2, keeps that side and marks a
            // retake.
            takeType = getIntent().getIntExtra("takeType", 3);
            if(takeType != 3) {
                isRetake = true;
            } else {
                takeType = 1;
            }
        }
    }

    private void initViews() {
        //init surface view
        FrameLayout cameraLayout = (FrameLayout) findViewById(R.id.surfaceView);
        cameraPreview = new CameraSurfacePreview(this);
        cameraLayout.addView(cameraPreview);
        cameraPreview.setCreateCallback(new CameraSurfaceVideoPreview.Callback() {
            @Override
            public void onSurfaceCreated() {
            }

            @Override
            public void onCameraAvailable(boolean isAvailable) {
                // Without a camera the caller still gets RESULT_OK, with cameraStatus set to false
                // to tell this case apart.
                if (!isAvailable) {
                    Intent data = new Intent();
                    data.putExtra("cameraStatus", false);
                    setResult(RESULT_OK, data);
                    activity.finish();
                } else {
                    // Forces landscape once the camera works, then shows the tip dialog a single
                    // time for the current side.
                    if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    if(needsTipDialog) {
                        needsTipDialog = false;
                        showTakeTipDialog();
                    }
                }
            }
        });
        //init skeleton image view
        skeletonImageView = (ImageView) findViewById(R.id.idcard_skeleton_imageView);

        //init picture button
        takePictureButton = (TextView) findViewById(R.id.tv_takepicture);
        takePictureButton.setOnClickListener(this);

        //init cancel button
        cancelButton = (TextView) findViewById(R.id.tv_cancle);
        cancelButton.setOnClickListener(this);

        // init flash button
        flashButton = (ImageView) findViewById(R.id.iv_flash);
        flashButton.setOnClickListener(this);

        // init bottomTextView
        bottomTextView = (TextView) findViewById(R.id.tv_bottom_view);

        // init titleTextView
        titleTextView = (TextView) findViewById(R.id.tv_title_view);
    }

    /**
     * 显示对应的提示框和提示文字， 1：为身份证正面，2:为身份证反面
     */
    private void showTakeTipDialog() {
        // The dialog is built once and reused; in the normal flow it is shown again for the back
        // after the front is accepted.
        if(tipDialog == null) {
            tipDialog = new IdCardTipDialog(activity);
        }
        if(takeType == 1) {
            skeletonImageView.setImageResource(R.mipmap.bg_id_card_take_on_front);
            showTip(getString(R.string.idcard_front_text));
            tipDialog.setTitle(getString(R.string.idcard_take_dialog_title_front));
            tipDialog.setIcon(R.mipmap.ic_idcard_dialog_front);
            tipDialog.setButtonText(getString(R.string.idcard_take_btn_front));
        } else {
            skeletonImageView.setImageResource(R.mipmap.bg_id_card_take_on_back);
            showTip(getString(R.string.idcard_back_text));
            tipDialog.setTitle(getString(R.string.idcard_take_dialog_title_back));
            tipDialog.setIcon(R.mipmap.ic_idcard_dialog_back);
            tipDialog.setButtonText(getString(R.string.idcard_take_btn_back));
        }
        tipDialog.show();
        tipDialog.setButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipDialog.dismiss();
            }
        });
    }

    private void showTip(String str) {
        // Builds an HTML string so the side name appears in its own colour after the fixed prefix;
        // Html.fromHtml turns the font tag into a styled span.
        StringBuilder sb = new StringBuilder();
        sb.append("请拍摄");
        sb.append("<font color='#ff8200'>");
        sb.append(str);
        sb.append("</font>");
        titleTextView.setText(Html.fromHtml(sb.toString()));
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            // 拍照
            case R.id.tv_takepicture:
                // The button stays disabled until the capture ends, so a second tap cannot start
                // another picture; onResume and the failure path in onPictureTaken enable it
                // again.
                takePictureButton.setEnabled(false);
                cameraPreview.takePicture(this);
                break;
            // 取消
            case R.id.tv_cancle:
                // Cancel returns whatever front id and card info are held so far, flagged with
                // isCancel.
                finishWithIdCard(true);
                break;
            // 闪光灯
            case R.id.iv_flash:
                toggleFlash();
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Views have their laid-out size only after layout, so the skeleton's width and left edge
        // are passed to the tip dialog when the window gains focus.
        if(hasFocus){
            Logger.error("LandscapeCameraActivity","测试宽度为" +skeletonImageView.getWidth()+"测试高度为" + skeletonImageView.getHeight());
            Logger.error("LandscapeCameraActivity","获取离左边的距离" +skeletonImageView.getLeft() + "top" + skeletonImageView.getTop()+"right" +skeletonImageView.getRight());
            int width = skeletonImageView.getWidth();
            int position = skeletonImageView.getLeft();
            if(tipDialog != null) {
                tipDialog.setPosition(width,position);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the preview screen resumes this one, which re-enables the take button
        // disabled on the last tap.
        takePictureButton.setEnabled(true);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // The preview is stopped while the shot is saved and shown for review.
        camera.stopPreview();

        File pictureFile = MediaFileUtils.createImageFile();

        // Without a file to write to, the preview and the button are restored so the user can try
        // again.
        if (pictureFile == null){
            Logger.error("LandscapeCameraActivity", "Error creating media file, check storage permissions: ");
            camera.startPreview();
            takePictureButton.setEnabled(true);
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // BitmapSaveTask writes the bitmap to pictureFile; its listener only posts the saved path
        // as message 0 to resultHandler.
        BitmapSaveTask bitmapSaveTask = new BitmapSaveTask(this, pictureFile, new BitmapSaveTask.OnSavedListener() {
            @Override
            public void onSaved(String filePath) {
                Message msg = new Message();
                msg.what = 0;
                msg.obj = filePath;
                resultHandler.sendMessage(msg);
            }
        });
        bitmapSaveTask.execute(bitmap);
    }

    /**
     * Created on the main thread during activity construction, so the preview screen is started
     * from that thread whatever thread onSaved runs on.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    String filePath = msg.obj.toString();
                    // The preview screen gets the file path, the side and the retake flag, and
                    // replies to onActivityResult under REQUEST_PREVIEW.
                    Intent intent = new Intent(activity, PictureLandscapePreviewActivity.class);
                    intent.putExtra("isRetake", isRetake);
                    intent.putExtra("filePath", filePath);
                    intent.putExtra("takeType", takeType);
                    startActivityForResult(intent, REQUEST_PREVIEW);
                    break;
            }
        }
    };

    private void toggleFlash() {
        Camera.Parameters param = cameraPreview.getCamera().getParameters();
        // Example: from 0 the torch is turned on and flashMode becomes 2; the next tap sees 2,
        // turns the flash off and sets 0.
        if( flashMode == 0){
            param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            flashMode = 2;
        }else{
            param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            flashMode = 0;
        }
        // The changed parameters take effect only once they are set back on the camera.
        cameraPreview.getCamera().setParameters(param);
    }

    @Override
    protected void initServices() {
        cardUploader = ServiceManager.getService(AccountService.class);
        faceService = ServiceManager.getService(CardSubmitter.class);
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // On upload success the reply's data map holds a ResultItem with id and turl; frontSide
        // decides which side they belong to.
        if(msg.what == 0x10000008){ // 上传成功
            DynaCommonResult rs = (DynaCommonResult) msg.obj;
            if(rs.retcode == 200 && rs.data != null) {
                ResultItem item = (ResultItem) rs.data.get("data");
                String id = item.getString("id");
                item.getString("url");
                String turl = item.getString("turl");
                if(frontSide){
                    Logger.info("LandscapeCameraActivity","-->正面上传成功，开始face ++ 获取...，图片ID = " + id);
                    frontImageId = id;
                    // Replaces the local file path, stored under this key when the front was
                    // accepted, with the turl from the reply; in the normal flow the back upload
                    // then waits for the recognition reply to this request.
                    SharedPrefs.put("ID_CARD_FRONT_FILE_PATH", turl);
                    // 发起人脸识别认证
                    checkFace(frontImageId);
                }else{
                    Logger.info("LandscapeCameraActivity","-->反面上传成功，开始face ++ 获取...，图片ID = " + id);
                    backImageId = id;
                    SharedPrefs.put("ID_CARD_BACK_FILE_PATH", turl);
                    // A successful back upload ends the flow: a retake returns just the back id,
                    // and the normal flow returns both ids and the card info.
                    dismissLoadingDialog();
                    if(isRetake) { // 重拍的时候，要结束界面
                        finishWithIdCard(false);
                    } else {
                        finishWithResult();
                    }
                }
            }
        } else if (msg.what == 0x10000009) { // 错误
            Logger.info("LandscapeCameraActivity","--> 照片上传错误...");
            showToast(R.string.base_server_error_tip);
            if(frontSide && !isRetake) { // 正面上传失败，反面不再等它
                checkedFront();
            }
        } else if (msg.what == 0x1000000A) { // 获取进度
            // Progress replies are only logged; nothing on screen tracks them.
            DynaCommonResult rs = (DynaCommonResult) msg.obj;
            Logger.info("LandscapeCameraActivity","--> progressInfo.completeSize-->" + rs.progress.completeSize);
        }else if (msg.what == 0x30000003) { // 提交成功
            IDCardResult rs = (IDCardResult) msg.obj;
            // A reply without card info keeps any earlier idCardInfo, which may still be null.
            if(rs != null && rs.idCardInfo != null) {
                idCardInfo = rs.idCardInfo;
            }
            // On a retake this is where the screen closes after a front upload. In the normal flow
            // the info is stored for finishWithResult and a kept back is uploaded now.
            if(isRetake) {
                dismissLoadingDialog();
                finishWithIdCard(false);
            } else {
                checkedFront();
            }
            Logger.info("LandscapeCameraActivity","--> cardInfo success");
        } else if (msg.what == 0x30000004) { // 错误
            // The image is uploaded though not read: the screen goes on as with an empty result.
            if(isRetake) {
                dismissLoadingDialog();
                finishWithIdCard(false);
            } else {
                checkedFront();
            }
        }
    }

    /**
     * 都返回
     */
    void finishWithResult() {
        // Either id may be null, for example when the front upload failed and the back then
        // succeeded; the caller receives them as they stand.
        Intent data = new Intent();
        data.putExtra("posimageid", frontImageId);
        data.putExtra("oppimageid", backImageId);
        data.putExtra("idCardInfo",idCardInfo);
        setResult(RESULT_OK,data);
        activity.finish();
    }

    /**
     * 修改用的
     */
    void finishWithIdCard(boolean isCancel) {
        Intent data = new Intent();
        // Example: a successful back retake sends only idcardId set to backImageId; a cancel sends
        // the front id and info, even during a back retake.
        if(isCancel) {
            data.putExtra("idcardId",frontImageId);
            data.putExtra("idCardInfo",idCardInfo);
            data.putExtra("isCancel",true);
        } else {
            if(takeType == 1) {
                data.putExtra("idcardId",frontImageId);
                data.putExtra("idCardInfo",idCardInfo);
            } else {
                data.putExtra("idcardId",backImageId);
            }
        }
        setResult(RESULT_OK,data);
        activity.finish();
    }

    /**
     * The front is done with; a back already kept is uploaded now.
     */
    private void checkedFront() {
        frontChecked = true;
        // backFilePath is set only once the back is accepted, so with no back yet the upload is
        // left to onActivityResult, which then sees frontChecked as true.
        if(backFilePath != null) {
            uploadImage(false);
        }
    }

    /**
     * 上传身份证后，识别
     * @param imageId
     */
    private void checkFace(String imageId){
        // The reply arrives in handleMessage as the recognition success or error message; in the
        // normal flow either one releases the back upload.
        faceService.requestOcr(imageId);
    }

    @Override
    protected void initListeners() {
    }

    @Override
    public void onBackPressed() {
        // The system back key acts as cancel, so the caller still gets a result intent.
        finishWithIdCard(true);
    }

    private void uploadImage(boolean isFront){
        // frontSide must be set before the upload starts, because the replies read it to tell the
        // sides apart.
        this.frontSide = isFront;
        int type;
        File file;
        if(isFront){
            file =  new File(frontFilePath);
            type = 1;
        }else{
            file =  new File(backFilePath);
            type = 2;
        }

        List<File> list = new ArrayList<>();
        list.add(file);
        // Type 1 uploads the file as the front and type 2 as the back.
        cardUploader.uploadFiles(list, 1, type);
    }

    /**
     * Request code for the preview screen; onActivityResult acts only on replies with this code.
     */
    private static final int REQUEST_PREVIEW = 202;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_PREVIEW) {
            // 400 from the preview means the photo was rejected, so its file is deleted and the
            // same side can be shot again; 200 means it was accepted.
            if(resultCode == 400) { // 取消，则删除照片
                String path = data.getStringExtra("filePath");
                FileCleaner.deleteFile(new File(path));
            } else if(resultCode == 200) {
                if(takeType == 1) {
                    frontFilePath = data.getStringExtra("filePath"); // 正面文件路径
                    // On a retake the single side is uploaded at once behind a loading dialog that
                    // cannot be cancelled.
                    if(isRetake) {
                        showLoadingDialog(R.string.base_dialog_text_upload);
                        setLoadingCancelable(false);
                        uploadImage(true);
                    } else {
                        // Switches to the back before the tip dialog is shown, so the dialog shows
                        // the back prompts while the front uploads.
                        takeType = 2;
                        SharedPrefs.put("ID_CARD_FRONT_FILE_PATH", frontFilePath);
                        showTakeTipDialog();
                        Logger.info("LandscapeCameraActivity","--> 拍摄正面照片返回，并开始默认上传正面身份照片...");
                        uploadImage(true);
                    }
                } else if(takeType == 2) {
                    backFilePath = data.getStringExtra("filePath"); // 反面文件路径
                    if(isRetake) {
                        showLoadingDialog(R.string.base_dialog_text_upload);
                        setLoadingCancelable(false);
                        uploadImage(false);
                    } else {
                        SharedPrefs.put("ID_CARD_BACK_FILE_PATH", backFilePath);
                        Logger.info("LandscapeCameraActivity","--> 拍摄反面照片返回，并开始弹出dialog...");
                        // The loading dialog stays up until the back upload succeeds and the
                        // screen closes.
                        showLoadingDialog(R.string.base_dialog_text_upload);
                        setLoadingCancelable(false);
                        if(frontChecked) { // otherwise checkedFront uploads it
                            uploadImage(false);
                        }
                    }

                }
            }
        }
    }
}
