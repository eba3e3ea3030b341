/*
 * Runs the video step of an account flow: the user records a video, sees a preview frame, uploads
 * it and saves a media reference, and a saved video is restored from local database rows.
 * onCreateView builds the views once and restores from the current account's MediaRecord rows. The
 * take or demo buttons check camera and audio permission, then launch the recorder, and
 * onActivityResult keeps the returned path. Submitting either saves an existing media id or
 * uploads the file first. handleMessage then receives upload progress, the uploaded file's id, and
 * a save outcome that rewrites the local rows, navigates and finishes. Shared fields videoPath,
 * mediaUrl, mediaId, uploadDone and saved decide which branch each later step takes.
 */
package com.evsania.hcreditshort.activity.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.net.AppConstants;
import com.evsania.hcreditshort.activity.ArchivesActivity;
import com.evsania.hcreditshort.activity.VideoRecordActivity;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.business.account.AccountService;
import com.evsania.hcreditshort.business.media.SubmitManager;
import com.evsania.hcreditshort.dao.MediaRecord;
import com.evsania.hcreditshort.helper.PermissionHelper;
import com.evsania.hcreditshort.helper.ErrorInfoManager;
import com.evsania.hcreditshort.model.ErrorDetailInfo;
import com.evsania.hcreditshort.model.ErrorInfo;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.platform.util.FileCleaner;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.platform.api.base.ProgressInfo;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.net.base.ResultItem;
import com.evsania.hcreditshort.platform.net.http.image.ImageLoader;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.view.ConfirmDialog;
import com.evsania.hcreditshort.view.ConfirmDialog2;
import com.evsania.hcreditshort.view.LoadRoundImage;
import com.evsania.hcreditshort.view.LoadingDialog2;
import com.evsania.hcreditshort.view.OpenAccountFlagLinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One onClick dispatches the header back button, the take and demo buttons, and the submit button
 * by view id.
 */
public class VideoFragment extends BasicFragment implements View.OnClickListener {


    private Activity activity;
    private View rootView;
    private OpenAccountFlagLinearLayout flagLayout;
    private LoadRoundImage videoImage;
    private ImageView tagImage;
    private View bgView, maskView;//没有视频时的背景
    // 上传类
    private SubmitManager submitManager;
    /**
     * Holds the AccountService whose uploadFiles sends the recorded file; the field name is kept
     * as it stands.
     */
    private AccountService uploadManager;
    /**
     * Server id of the video, taken from a restored record or from the upload response, and passed
     * to saveMedia.
     */
    private String mediaId;
    /**
     * Set only by restoreVideo; a non-empty mediaUrl means the account already has a video on
     * record.
     */
    private String mediaUrl, thumbUrl;
    /**
     * Local recording path from the recorder, the record's url when it has no thumbnail, or the
     * turl from the upload response; empty means nothing newly recorded.
     */
    private String videoPath;
    private TextView takeText, demoText;
    private TextView failedText;
    //判断是否上传完成
    private boolean uploadDone = false;
    /**
     * Set true right after the upload response triggers saveMedia; with uploadDone it lets submit
     * retry only the save.
     */
    private boolean saved = false;

    private ConfirmDialog permissionDialog;
    // 标记权限申请页面返回
    private boolean permissionPending = true;
    private LoadingDialog2 uploadDialog;
    /**
     * Rows loaded for the current account, reused on a successful save so that every old row is
     * deleted and replaced.
     */
    private List<MediaRecord> records;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so a repeat call detaches it from its previous parent
        // first; a view with a parent cannot be added to another container.
        if (rootView == null) {
            activity = getActivity();
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_video_data, null);
            logEvent("P00011");
            // 初始化控件
            initViews();
            // Must follow initViews, because restoring writes to flagLayout and the image, tag and
            // text views.
            restoreVideo();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    private void initViews() {
        rootView.findViewById(R.id.header_back).setOnClickListener(this);
        TextView title = (TextView) rootView.findViewById(R.id.header_title);
        title.setText(R.string.video_fragment_title);
        flagLayout = (OpenAccountFlagLinearLayout) rootView.findViewById(R.id.open_flag_view);
        videoImage = (LoadRoundImage) rootView.findViewById(R.id.iv_video_fragment);
        bgView = rootView.findViewById(R.id.view_video_fragment_bg);
        maskView = rootView.findViewById(R.id.view_video_mask_laye_bg);
        demoText = (TextView) rootView.findViewById(R.id.tv_bg_id_front_demo);
        demoText.setOnClickListener(this);

        takeText = (TextView) rootView.findViewById(R.id.tv_video_fragment_take);
        takeText.setOnClickListener(this);
        tagImage = (ImageView) rootView.findViewById(R.id.iv_video_fragment_tag);
        failedText = (TextView) rootView.findViewById(R.id.tv_video_fragment_failed);
        failedText.setVisibility(View.GONE);
        // 上传视频
        rootView.findViewById(R.id.tv_submit).setOnClickListener(this);
    }

    /**
     * Branches are tried in order. With no recording and no saved url it shows a toast. When step
     * 4 has status 3, nothing is newly recorded and this is not a resubmit, it shows the
     * not-modified toast. A saved url with no new recording, or a path equal to that url, saves
     * the existing id. A new file that was uploaded but not saved is saved again, and one not yet
     * uploaded is uploaded. When uploadDone and saved are both true, nothing happens.
     */
    private void submitVideo() {
        if (StringUtils.isEmpty(videoPath) && StringUtils.isEmpty(mediaUrl)) {
            showToast(R.string.video_fragment_video_null);
        } else if (flagLayout.getStepStatus(4) == 3 && StringUtils.isEmpty(videoPath) && !AppState.resubmit) {
            showToast(R.string.base_not_modify_tips);
        } else if (StringUtils.isEmpty(videoPath) && !StringUtils.isEmpty(mediaUrl)) {
            //当视频路径为空且视频地址不为空，代表已有上传未修改
            showLoadingDialog(R.string.base_dialog_text_submit);
            // Only the media id is sent; no file is uploaded because the server already holds the
            // video.
            submitManager.saveMedia(mediaId, "");
        } else if (!StringUtils.isEmpty(videoPath) && !StringUtils.isEmpty(mediaUrl) && videoPath.equals(mediaUrl)) {
            //已上传未修改
            showLoadingDialog(R.string.base_dialog_text_submit);
            submitManager.saveMedia(mediaId, "");
        } else if (uploadDone && !saved) {
            //当视频上传完成未保存
            submitManager.saveMedia(mediaId, "");
        } else if (!uploadDone) {//视频未上传
            // 显示提交数据中狂
            setLoadingCancelable(false);
            // Created lazily and reused; updateProgress and dismissLoading both use this instance.
            if (uploadDialog == null) {
                uploadDialog = new LoadingDialog2(activity);
            }
            uploadDialog.show();
            List<File> files = new ArrayList<>();
            files.add(new File(videoPath));
            // Only the single recorded file is sent, with the arguments 1 and 4 passed as they
            // stand.
            uploadManager.uploadFiles(files, 1, 4);
        }
    }

    /**
     * Extracts a representative frame from videoPath; any failure, such as an empty or unreadable
     * path, is caught and yields null. release runs in finally even when setDataSource throws.
     */
    private Bitmap getVideoFrame() {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            bitmap = retriever.getFrameAtTime();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;

    }

    /**
     * The "from" extra defaults to 2 and is stored on flagLayout for later navigation, and
     * statusList is applied only when it has exactly five entries. Every row with mediatype 2
     * overwrites the fields, so the last such row wins. The empty layout is shown only when the
     * account has no rows at all.
     */
    void restoreVideo() {
        if (activity.getIntent() != null) {
            int from = activity.getIntent().getIntExtra("from", 2);
            flagLayout.setFrom(from);
            ArrayList<Integer> statuList = activity.getIntent().getIntegerArrayListExtra("statusList");
            if (statuList != null && statuList.size() == 5) {
                flagLayout.setStatusList(statuList, 4);
            }
        }
        records = MediaRecord.find(MediaRecord.class, "accountId = ?", UserContext.getCurrentUser().getAccountId());
        if (records.size() > 0) {
            for (MediaRecord mediaRecord : records) {
                if (mediaRecord.mediatype == 2) {
                    mediaId = mediaRecord.mediaid;
                    mediaUrl = mediaRecord.mediaurl;
                    thumbUrl = mediaRecord.mediathumurl;
                    if (!StringUtils.isEmpty(thumbUrl)) {
                        // A stored thumbnail url is loaded from the network; otherwise the
                        // record's url is treated as a local file and a frame is read from it.
                        ImageLoader.getInstance().loadNetImage(activity, thumbUrl, videoImage, R.drawable.bg_img_loading_s, R.drawable.bg_img_loading_s);
                    } else {
                        videoPath = mediaRecord.mediaurl;
                        videoImage.setImageBitmap(getVideoFrame());
                    }
                    // Runs for each video row, so the tag and error text follow the step-4 error
                    // state.
                    refreshStatus();
                }
            }
        } else {
            showEmptyState();
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // On success the new record prefers the fresh videoPath as both url and thumbnail and
            // falls back to the restored mediaUrl and thumbUrl. It then deletes all of the
            // account's rows of any media type and saves only this one.
            case 1879048193: {
                dismissLoadingDialog();
                DynaCommonResult result = (DynaCommonResult) msg.obj;
                if (result.retcode != 200) {
                    showToast(result.msg);
                    logEvent("R00010", result.msg);
                } else {
                    showToast(R.string.video_fragment_video_success);
                    logEvent("R00009");
                    uploadDone = true;
                    String videoUrl = videoPath;
                    String thumbUrl = videoPath;
                    if (StringUtils.isEmpty(videoPath)) {
                        videoUrl = mediaUrl;
                        thumbUrl = this.thumbUrl;
                    }
                    MediaRecord mediaRecord = new MediaRecord(UserContext.getCurrentUser().getAccountId(), mediaId, 2, videoUrl);
                    mediaRecord.mediathumurl = thumbUrl;
                    if (records.size() > 0) {
                        records.clear();
                        // The rows are cleared in memory and in the database together, so records
                        // matches what saveInTx writes next.
                        MediaRecord.deleteAll(MediaRecord.class, "accountId = ?", UserContext.getCurrentUser().getAccountId());
                    }
                    records.add(mediaRecord);
                    MediaRecord.saveInTx(records);
                    // 判断当前流程
                    int homeFlag = SharedPrefs.getInt("home_status");

                    // From 1 opens the archives page. From 3, a resubmit, or home status 5 goes
                    // home with 5 and also opens archives unless from is 2. For example, from 2
                    // with resubmit goes home only, and from 2 with neither condition just
                    // finishes.
                    if (flagLayout.getFrom() == 1) {
                        ActivityNavigator.start(activity, ArchivesActivity.class, 14);
                    } else if (flagLayout.getFrom() == 3 || AppState.resubmit || homeFlag == 5) {
                        NavigationUtils.navigateHome(activity, 5);
                        if (flagLayout.getFrom() != 2) {
                            ActivityNavigator.start(activity, ArchivesActivity.class, 14);
                        }
                    }
                    // The recording folder is removed only after the local row is saved, then the
                    // page closes.
                    deleteVideoFile();
                    activity.finish();
                }
                break;
            }
            // Clears uploadDone so the next submit sends the file again rather than only
            // re-saving.
            case 1879048194: {
                uploadDone = false;
                showToast(R.string.base_server_error_tip);
                dismissLoadingDialog();
                logEvent("R00010");
                break;
            }
            // Swaps the progress dialog for the submitting dialog, then reads the nested data.data
            // object. Its turl replaces videoPath, which the save-success branch stores in the
            // local row, and saved is set once saveMedia is called.
            case 268435464: {
                dismissLoading();
                showLoadingDialog(R.string.base_dialog_text_submit);
                DynaCommonResult result = (DynaCommonResult) msg.obj;
                if (result.retcode == 200) {
                    ResultItem resultItem = result.data;
                    if (resultItem == null)
                        return;
                    resultItem = (ResultItem) resultItem.get("data");
                    mediaId = resultItem.getString("id");
                    videoPath = resultItem.getString("turl");
                    submitManager.saveMedia(mediaId, "");
                    saved = true;
                } else {
                    saved = false;
                    showToast(result.msg);
                    dismissLoadingDialog();
                }
                break;
            }
            // Closes both the progress dialog and the loading dialog so neither is left on screen.
            case 268435465:
                showToast(R.string.base_server_error_tip);
                dismissLoading();
                dismissLoadingDialog();
                break;
            // Progress updates feed the upload dialog; as the last case it needs no break.
            case 268435466: {
                DynaCommonResult result = (DynaCommonResult) msg.obj;
                Logger.debug(TAG, "--> completeSize：" + result.progress.completeSize + "，totalSize：" + result.progress.totalSize);
                updateProgress(result.progress);
            }
        }
    }

    /**
     * Dividing by a double keeps the fraction; with integer division, 512 of 2048 bytes would give
     * 0 instead of 25 percent. Any value of 100 or more is capped at 100.
     */
    void updateProgress(ProgressInfo info) {
        if (info != null) {
            long progressByte = info.completeSize;
            double totalByte = info.totalSize;
            int percent = (int) (progressByte / totalByte * 100);

            if (percent >= 100) {
                uploadDialog.setProgress(100);
            } else {
                uploadDialog.setProgress(percent);
            }
            // At 100 percent the bar stays full for 200 ms before the progress dialog is replaced
            // by the submitting dialog.
            if (percent >= 100) {
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        showLoadingDialog(R.string.base_dialog_text_submit);
                    }
                }, 200L);
            }
        }
    }

    /**
     * Hiding ignores content, so callers pass null.
     */
    void showError(boolean isShow, String content) {
        if (isShow) {
            failedText.setVisibility(View.VISIBLE);
            failedText.setText(content);
        } else {
            failedText.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the step-4 error info. If the first detail has a description, it shows the not-passed
     * tag and that text. Otherwise status 2 shows the not-passed tag without text, and every other
     * case shows the record tag. Only the first detail is consulted.
     */
    void refreshStatus() {
        ErrorInfo errorInfo = ErrorInfoManager.getInstance().getErrorInfo(4);
        if (errorInfo != null) {
            if (errorInfo.errorDetails != null && errorInfo.errorDetails.size() > 0) {
                ErrorDetailInfo errorDetailInfo = errorInfo.errorDetails.get(0);
                if (!StringUtils.isEmpty(errorDetailInfo.desc)) {
                    showRecordState(true);
                    showError(true, errorDetailInfo.desc);
                    return;
                }
            }

            if (errorInfo.status == 2) {
                showRecordState(true);
                return;
            }

        }
        showRecordState(false);
    }

    /**
     * Switches to the preview layout and picks the tag image; the take button is relabelled for
     * re-recording and coloured white.
     */
    void showRecordState(boolean isShowTag) {
        demoText.setVisibility(View.GONE);
        takeText.setVisibility(View.VISIBLE);
        videoImage.setVisibility(View.VISIBLE);
        bgView.setVisibility(View.GONE);
        maskView.setVisibility(View.VISIBLE);
        tagImage.setVisibility(View.VISIBLE);
        if (isShowTag) {
            tagImage.setBackgroundResource(R.mipmap.bg_video_not_pass);
        } else {
            tagImage.setBackgroundResource(R.mipmap.bg_video_record);
        }
        takeText.setText(R.string.video_fragment_re_recording);
        takeText.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Hides the preview, tag and take button and shows the background and demo text.
     */
    void showEmptyState() {
        videoImage.setVisibility(View.GONE);
        bgView.setVisibility(View.VISIBLE);
        tagImage.setVisibility(View.GONE);
        demoText.setVisibility(View.VISIBLE);
        takeText.setVisibility(View.GONE);
    }

    /**
     * The exit confirmation appears only when isStepDone(4) is false; otherwise the page closes
     * directly.
     */
    @Override
    public void onBackPressed() {
        if (!flagLayout.isStepDone(4)) {
            showExitConfirm();
        } else {
            finishPage();
        }
    }

    /**
     * The camera label is used only for CAMERA; any other permission gets the audio label.
     */
    void showPermissionDenied(String permission) {
        showPermissionDialog(String.format(getString(R.string.permission_dialog), permission.equals(Manifest.permission.CAMERA) ?
                getString(R.string.permission_camera) : getString(R.string.permission_audio)));
    }

    /**
     * Both services must be in place before submitVideo runs, since it calls them without null
     * checks.
     */
    @Override
    protected void initServices() {
        submitManager = ServiceManager.getService(SubmitManager.class);
        uploadManager = ServiceManager.getService(AccountService.class);
    }

    /**
     * The dialog and its settings button are built once, and only the message changes per call.
     * Opening settings sets permissionPending so onResume can close the dialog once both
     * permissions are granted.
     */
    void showPermissionDialog(String message) {
        if (permissionDialog == null) {
            permissionDialog = new ConfirmDialog(activity);
            permissionDialog.setRightButton(getString(R.string.base_set), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    permissionPending = true;
                    Intent intent = NavigationUtils.getAppSettingsIntent(activity);
                    startActivity(intent);
                }
            });
        }
        permissionDialog.setMessage(message);
        permissionDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_back:
                //返回
                onBackPressed();
                break;
            case R.id.tv_video_fragment_take:
            case R.id.tv_bg_id_front_demo:
                //录制
                if (PermissionHelper.checkPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 33333)) {
                    startRecord();
                }

                break;
            case R.id.tv_submit:
                //上传
                StatisticsUtils.addRecord("E00033", null);
                submitVideo();
                break;
        }
    }

    /**
     * Request code 4096 is the one onActivityResult checks; 17 is passed under the key spelled as
     * it stands.
     */
    void startRecord() {

        Intent intent = new Intent(activity, VideoRecordActivity.class);
        intent.putExtra("FRAGMNET_TYPE", 17);
        VideoFragment.this.startActivityForResult(intent, 4096);
    }


    /**
     * Closes only the upload progress dialog, not the loading dialog shown by showLoadingDialog.
     */
    void dismissLoading() {
        if (uploadDialog != null && uploadDialog.isShowing()) {
            uploadDialog.dismiss();
        }
    }

    /**
     * From 1 or 3 reopens the archives page before the recording folder is cleared and the
     * activity closes.
     */
    void finishPage() {
        if (flagLayout.getFrom() == 1 ||
                flagLayout.getFrom() == 3) {
            ActivityNavigator.start(activity, ArchivesActivity.class, 14);
        }
        deleteVideoFile();
        activity.finish();
    }

    /**
     * A new dialog is built on each call; the left button leaves through finishPage and the right
     * one only closes the dialog.
     */
    void showExitConfirm() {
        final ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setMessage(getString(R.string.identity_auto_dialog_message));
        dialog.setLeftButton(getString(R.string.identity_auto_dialog_back), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                finishPage();
            }
        });
        dialog.setRightButton(getString(R.string.identity_auto_dialog_stay_on), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // 后台清理录制的视频文件
    void deleteVideoFile() {
        // The delete runs on its own thread, so the UI thread is not held up and finish is called
        // without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String dir = AppConstants.StoragePaths.videoDir;
                FileCleaner.deleteFile(new File(dir));
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request 4096 with RESULT_OK are handled; an opType missing from the
        // extras defaults to -1 and matches no case.
        if (requestCode == 4096) {
            if (resultCode == Activity.RESULT_OK) {
                int recordType = data.getIntExtra("opType", -1);
                switch (recordType) {
                    case 1: {
                        //录制完成
                        videoPath = data.getStringExtra("videoPath");
                        //显示封面
                        if (getVideoFrame() != null) {
                            if (getVideoFrame() != null) {
                                videoImage.setImageBitmap(getVideoFrame());
                            } else {
                                videoImage.setImageResource(R.drawable.bg_img_loading_s);
                            }
                        }
                        // A new recording clears any earlier error text and shows the record tag
                        // rather than the not-passed tag.
                        showRecordState(false);
                        showError(false, null);
                        break;
                    }
                    case 2: {
                        //重新录制
                        Intent recordAgain = new Intent(activity, VideoRecordActivity.class);
                        // The relaunch passes isRecord and reuses request code 4096, so its result
                        // returns here.
                        recordAgain.putExtra("isRecord", true);
                        recordAgain.putExtra("FRAGMNET_TYPE", 17);
                        startActivityForResult(recordAgain, 4096);
                        break;
                    }
                    case 3: {
                        //权限不足
                        permissionPending = false;
                        showPermissionDialog(getString(R.string.permission_camera_dialog));
                        break;
                    }
                    case 4: {
                        //录制结束后出现错误
                        final ConfirmDialog2 dialog2 = new ConfirmDialog2(activity);
                        dialog2.setMessage("录制过程中，出现错误，请重新录制！");
                        dialog2.setButton(getString(R.string.base_ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog2.dismiss();
                            }
                        });
                        dialog2.show();
                    }
                }
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 33333: {
                if (grantResults.length == 0) {
                    break;
                }
                boolean hasCamera = true;
                boolean hasAudio = true;
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if (PermissionHelper.isPermanentlyDenied(activity, permissions[0])) {
                        // 用户权限申请被禁止
                        showPermissionDenied(permissions[0]);
                        break;
                    }
                    hasCamera = false;
                }
                if (grantResults.length > 1) {
                    if (grantResults[1] == PackageManager.PERMISSION_DENIED) {
                        if (PermissionHelper.isPermanentlyDenied(activity, permissions[1])) {
                            // 用户权限申请被禁止
                            showPermissionDenied(permissions[1]);
                            break;
                        }
                        hasAudio = false;
                    }
                }
                if (hasCamera && hasAudio) {
                    logEvent("E00048");
                    // 权限通过，继续后续操作
                    startRecord();
                } else {
                    logEvent("E00049");
                    // 重新申请权限
                    PermissionHelper.checkPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 33333);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        // When the settings dialog is still open after returning, it is closed only if both
        // permissions are now granted and permissionPending is true.
        super.onResume();
        if (permissionDialog != null && permissionDialog.isShowing()) {
            int cameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
            int audioPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
            if (cameraPermission == PackageManager.PERMISSION_GRANTED && audioPermission == PackageManager.PERMISSION_GRANTED && permissionPending) {
                permissionDialog.dismiss();
            }
        }
    }
}
