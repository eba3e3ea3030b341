/*
 * Runs the identity step of account opening: the user photographs both sides of an ID card, enters
 * a name and ID number (which OCR of the front image can fill in), passes a face liveness check,
 * and submits everything. Image locations reach this screen through the SharedPrefs keys
 * ID_CARD_FRONT_FILE_PATH and ID_CARD_BACK_FILE_PATH, and capture and face results through
 * AppState flags that onResume reads. submitAuth validates the form and then chains work through
 * handleMessage: each successful upload stores the returned id and URL and, while isImageCommiting
 * is set, calls submitAuth again to upload the next missing image, then the face file, and finally
 * CardSubmitter.submit. A stored IDCardUserRecord fills in the form and, through updateViewState,
 * decides which inputs stay editable. Server error details mark rejected sides with view tags 6
 * and 7, which block submission until that side is recaptured.
 */
package com.evsania.hcreditshort.activity.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.oliveapp.liveness.sample.idcard_captor.SampleIdcardCaptorActivity;
import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.ArchivesActivity;
import com.evsania.hcreditshort.activity.LivenessModelActivity;
import com.evsania.hcreditshort.activity.SecurityActivity;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.api.idcard.data.IDCardResult;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.net.AppConstants.StoragePaths;
import com.evsania.hcreditshort.dao.IDCardUserRecord;
import com.evsania.hcreditshort.dao.LivingBodyUserRecord;
import com.evsania.hcreditshort.helper.EditTextWatcher;
import com.evsania.hcreditshort.helper.ErrorInfoManager;
import com.evsania.hcreditshort.helper.PermissionHelper;
import com.evsania.hcreditshort.model.CardInfo;
import com.evsania.hcreditshort.model.ErrorDetailInfo;
import com.evsania.hcreditshort.model.ErrorInfo;
import com.evsania.hcreditshort.model.IDCardInfo;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.net.base.ResultItem;
import com.evsania.hcreditshort.platform.net.http.image.ImageLoader;
import com.evsania.hcreditshort.platform.util.FileCleaner;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;
import com.evsania.hcreditshort.platform.util.ListUtils;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.business.account.AccountService;
import com.evsania.hcreditshort.business.card.CardSubmitter;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.view.ClearEditText;
import com.evsania.hcreditshort.view.ConfirmDialog;
import com.evsania.hcreditshort.view.ConfirmDialog2;
import com.evsania.hcreditshort.view.LoadRoundImage;
import com.evsania.hcreditshort.view.OpenAccountFlagLinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 身份认证页
 */
public class IdentityAuthFragment extends BasicFragment implements View.OnClickListener, View.OnFocusChangeListener {

    /* *************************************/
    /*                                     */
    /*         类型  常量定义                */
    /*                                     */
    /* *************************************/
    private class ClearFocusListener implements ClearEditText.FocusListener {
        /**
         * When the ID number field loses focus, its trimmed text is recorded under statistics
         * event E00012; gaining focus records nothing.
         */
        @Override
        public void onFocusChange(View vIew, boolean hasFocus) {
            if (!hasFocus) {
                // 上传身份证号码
                StatisticsUtils.addRecord("E00012", idCardNoEdit.getText().toString().trim());
            }
        }
    }

    /* *************************************/
    /*                                     */
    /*              全局变量                 */
    /*         （含有构造参数）               */
    /*                                     */
    /* *************************************/
    /**
     * 用户输入的姓名
     */
    private String realName;
    /**
     * 用户输入的身份证号码
     */
    private String idCardNo;
    /**
     * 正面身份证图片ID
     */
    private String frontImageId;
    /**
     * 反面身份证图片ID
     */
    private String backImageId;

    /**
     * 父类Activity
     */
    private Activity hostActivity;

    /**
     * 根View
     */
    private View rootView;
    /**
     * 当前开户进度三角标
     */
    private OpenAccountFlagLinearLayout statusFlagLayout;
    /**
     * 身份证正面背景框
     */
    private ImageView frontBgView;
    /**
     * 身份证反面背景框
     */
    private ImageView backBgView;
    /**
     * 身份证正面拍摄示例
     */
    private TextView frontDemoView;
    /**
     * 身份证反面拍摄示例
     */
    private TextView backDemoView;
    /**
     * 身份证正面图片
     */
    private LoadRoundImage frontImageView;
    /**
     * 身份证反面图片
     */
    private LoadRoundImage backImageView;
    /**
     * 正面蒙层视图
     */
    private View frontMaskView;
    /**
     * 反面蒙层视图
     */
    private View backMaskView;
    /**
     * 正面状态标记
     */
    private ImageView frontTagView;
    /**
     * 反面状态标记
     */
    private ImageView backTagView;
    /**
     * 正面拍摄按钮
     */
    private TextView frontTakeView;
    /**
     * 反面拍摄按钮
     */
    private TextView backTakeView;
    /**
     * 姓名输入框
     */
    private EditText nameEdit;
    /**
     * 身份证输入框
     */
    private ClearEditText idCardNoEdit;
    /**
     * 身份证正面图片路径
     */
    private String frontImagePath;
    /**
     * 身份证反面图片路径
     */
    private String backImagePath;

    /* *************************************/
    /*                                     */
    /*              全局变量                 */
    /*           （其他全局变量）             */
    /*                                     */
    /* *************************************/

    private AccountService idCardUploader;
    /**
     * Both services are looked up in initServices. idCardUploader uploads the card images and the
     * face file, and cardSubmitter sends the OCR request and the final card submission, so
     * initServices must have run before submitAuth, uploadIdImage, recognizeIdCard or
     * submitCardInfo is called.
     */
    private CardSubmitter cardSubmitter;

    /**
     * 上一次提交的姓名
     */
    private String savedName = "";
    /**
     * 上一次提交的身份证号
     */
    private String savedIdCardNo = "";
    /**
     * 上次提交的正面图片ID
     */
    private String savedFrontId = "";
    /**
     * 上次提交的反面图片ID
     */
    private String savedBackId = "";

    /**
     * 人脸比对状态
     */
    private boolean mFaceState = false;
    /**
     * 信息来源，1表示手工录入，2表示OCR接口返回
     */
    private int infoSource = 1;
    /**
     * 正在进行的拍摄类型
     */
    private int currentGetType = -1;
    /**
     * 保存错误状态，表示是否需要重新上传正面或反面
     */
    private int errorState = -1;
    /**
     * 信息是否可以编辑
     */
    private boolean isModify = false;
    /**
     * 图片是否可以重拍
     */
    private boolean isModifyImages = false;
    /**
     * 人脸拍摄提示
     */
    private TextView faceHintView;
    /**
     * 人脸拍摄结果标记
     */
    private ImageView faceStatusView;
    /**
     * 人脸拍摄完成返回的mediaId
     */
    private String mediaId;
    /**
     * 活体记录
     */
    private LivingBodyUserRecord livingBodyRecord;
    /**
     * 身份证记录
     */
    private IDCardUserRecord idCardRecord;
    /**
     * 文字提示视图
     */
    private TextView errorTipsView;
    /**
     * 申请信息来源变更为其他手机
     */
    private TextView mobileChangeView;
    /**
     * 身份信息提示视图
     */
    private TextView identityTipsView;
    /**
     * 记录提交开始时的时间
     */
    private String startTime;
    /**
     * 权限弹窗
     */
    private ConfirmDialog permissionDialog;
    /**
     * 是否有图片正在提交
     */
    private boolean isImageCommiting = false;

    /* *************************************/
    /*                                     */
    /*               事件  逻辑              */
    /*                                     */
    /* *************************************/

    /**
     * 提交
     */
    private void submitAuth() {

        // Checks run in a fixed order, and the first one that fails shows a toast and ends the
        // call: front path, back path, name, ID number, face state, unchanged data, then the
        // rejection tags. Only when all of them pass does the upload and submit chain start. For
        // example, with both image ids empty, the first call uploads the front and returns, and
        // the front-upload handler calls submitAuth again to upload the back.
        if (StringUtils.isEmpty(frontImagePath)) {
            showToast(R.string.idcard_front_tip);

        } else if (StringUtils.isEmpty(backImagePath)) {
            showToast(R.string.idcard_back_text_null_hint);

        } else {
            // 到后台进行文件上传，姓名上传
            realName = nameEdit.getText().toString().trim();
            // The name is measured after trimming, so a single character or 16 characters fails.
            // The 15 here matches the limit given to EditTextWatcher in initViews.
            if (StringUtils.isEmpty(realName)) {
                showToast(R.string.idcard_idcard_name_text_null_hint);
                nameEdit.requestFocus();

            } else if (realName.length() < 2 || realName.length() > 15) {
                showToast(R.string.idcard_idcard_name_text_error_2);
                nameEdit.requestFocus();

            } else {
                idCardNo = idCardNoEdit.getText().toString().trim();
                if (StringUtils.isEmpty(idCardNo)) {
                    showToast(R.string.idcard_idcard_no_text_null_hint);
                    idCardNoEdit.requestFocus();
                } else if (!mFaceState) {
                    // Reached while mFaceState is false, that is, until setFaceVerified(true) has
                    // run through onResume or restoreFaceState.
                    showToast(R.string.identity_auto_take_face_hint_1);
                } else if (statusFlagLayout.getStepStatus(0) == 3 && !isInfoChanged(realName, idCardNo)) {
                    // Reached when step 0 has status 3 and isInfoChanged returns false, which
                    // happens when the name, number and both image ids equal the saved values, the
                    // face state equals live_body_finish and AppState.resubmit is false.
                    showToast(R.string.base_not_modify_tips);
                    // 编辑时图片重拍
                } else if ((frontTagView.getTag() != null) && (frontTagView.getTag() instanceof Integer) && (((Integer) frontTagView.getTag()) == 6)) {
                    // Tag 6 is set by setFrontPhotoState(true) for a front image the server
                    // rejected. It goes back to -1 only when the front is shown again without
                    // error, as loadFrontImage does after a recapture in onResume.
                    showToast(R.string.identity_auto_take_error_tips);
                    return;
                } else if ((backTagView.getTag() != null) && (backTagView.getTag() instanceof Integer) && (((Integer) backTagView.getTag()) == 7)) {
                    // Tag 7 plays the same role for the back image and is set by
                    // setBackPhotoState(true).
                    showToast(R.string.identity_auto_take_error_tips);
                    return;
                } else {
                    // The dialog cannot be cancelled, so it stays up across the chained uploads.
                    // It is closed by a failure branch in handleMessage or by onSubmitSuccess.
                    showLoadingDialog(R.string.base_dialog_text_submit);
                    setLoadingCancelable(false);
                    //判断正反面是否上传成功
                    if (StringUtils.isEmpty(frontImageId)) {
                        // Setting the flag marks this upload as part of a submission. The
                        // front-upload handler then skips the OCR request and calls submitAuth
                        // again, which now finds frontImageId set and moves on to the back or the
                        // face step.
                        isImageCommiting = true;
                        uploadIdImage(true);
                    } else if (StringUtils.isEmpty(backImageId)) {
                        isImageCommiting = true;
                        uploadIdImage(false);
                    } else {
                        // A successful face capture still held in AppState.faceResult is saved to
                        // a file and uploaded before the card data. If the file cannot be written,
                        // the code falls through and submits with the mediaId it already has.
                        // onSubmitSuccess clears AppState.faceResult, so a later submit skips this
                        // branch.
                        if (AppState.faceResult != null && AppState.faceResult.success) {
                            String filePath = saveBytesToFile(AppState.faceResult.data);
                            if (!StringUtils.isEmpty(filePath)) {
                                File file = new File(filePath);
                                if (file != null && file.exists()) {
                                    // 上传人脸
                                    List<File> fileList = new ArrayList<>();
                                    fileList.add(new File(filePath));
                                    // The submission continues from the face-upload handler, which
                                    // stores mediaId and then calls submitCardInfo.
                                    idCardUploader.uploadFiles(fileList, 1, 3);
                                    return;
                                }
                            }
                        }
                        // 已提交的信息且图片未修改时，用户再次保存直接提示
                        if (isModify && isModifyImages) {
                            // updateViewState sets both flags to true when the stored record
                            // allows neither the text nor the images to be changed, and a previous
                            // submit response can also leave them true. In that case the step
                            // completes locally without calling cardSubmitter.
                            onSubmitSuccess();
                            showSaveSuccessDialog();
                        } else {
                            // Sends the card data using realName and idCardNo as read above,
                            // together with the current image ids and mediaId.
                            submitCardInfo();
                        }
                    }
                }
            }
        }
    }

    /**
     * 显示错误信息
     *
     * @param state 1正面错误，2反面错误，3正反面均错误
     */
    private void showErrorState(String text, int state) {
        // Called only from showErrorDetails, after initFromIntent has stored the record's
        // thumbnail URLs under these keys, which is why the network loader is used for both sides.
        frontImagePath = SharedPrefs.getString("ID_CARD_FRONT_FILE_PATH");
        backImagePath = SharedPrefs.getString("ID_CARD_BACK_FILE_PATH");
        if (!StringUtils.isEmpty(frontImagePath)) {
            ImageLoader.getInstance().loadNetImage(hostActivity, frontImagePath, frontImageView, R.drawable.bg_img_loading_s, R.drawable.bg_img_loading_s);
        } else {
            resetFrontView();
        }
        if (!StringUtils.isEmpty(backImagePath)) {
            ImageLoader.getInstance().loadNetImage(hostActivity, backImagePath, backImageView, R.drawable.bg_img_loading_s, R.drawable.bg_img_loading_s);
        } else {
            resetBackView();
        }
        // State 3 marks both sides rejected, 1 marks only the front and 2 marks only the back. Any
        // other value leaves the tags as they were.
        if (state == 3) {
            setFrontPhotoState(true);
            setBackPhotoState(true);
        } else if (state == 1) {
            setFrontPhotoState(true);
            setBackPhotoState(false);
        } else if (state == 2) {
            setFrontPhotoState(false);
            setBackPhotoState(true);
        }
        // The errorTipsView tag records what the tip holds: -1 hidden, 0 image errors only, 5 only
        // the general error from showErrorDetails, 99 both. onResume moves between these values as
        // each part is resolved.
        errorTipsView.setTag(0);
        errorTipsView.setVisibility(View.VISIBLE);
        errorTipsView.setText(text);
    }

    /**
     * 获取身份证信息
     */
    private void recognizeIdCard(String imageId) {
        // The OCR result is handled in handleMessage under the OCR message, where fillFromIdCard
        // copies the name and number into the fields.
        cardSubmitter.requestOcr(imageId);
    }

    /**
     * 上传身份证照片
     *
     * @param isFront 正面 or 反面
     */
    private void uploadIdImage(boolean isFront) {
        // The path in use must already be set. submitAuth checks this before calling, and onResume
        // calls right after loadFrontImage or loadBackImage has refreshed the path.
        List<File> fileList = new ArrayList<>();
        File file;
        int picType;
        if (isFront) {
            picType = 1;
            file = new File(frontImagePath);
            fileList.add(file);
        } else {
            picType = 2;
            file = new File(backImagePath);
            fileList.add(file);
        }
        // The second argument is 0 for card images and 1 for the face file in submitAuth. picType
        // is 1 for the front, 2 for the back and 3 for the face.
        idCardUploader.uploadFiles(fileList, 0, picType);
    }

    /**
     * 创建活体文件
     */
    public static File createLivingBodyFile() {
        // Returns null only when the directory is missing and mkdirs fails. Only a File object is
        // built here; the file itself is created later by saveBytesToFile.
        File dir = new File(StoragePaths.livingDir);
        if (!dir.exists()) {
            boolean isExist = dir.mkdirs();
            if (!isExist) {
                return null;
            }
        }
        // The timestamp only goes down to seconds, so two calls in the same second give the same
        // name and the later write replaces the earlier file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINESE).format(new Date());
        String imageFileName = "LIVING_BODY_IMG_" + timeStamp + ".txt";
        return new File(dir.getPath() + File.separator + imageFileName);
    }

    /* *************************************/
    /*                                     */
    /*              变量  初始化             */
    /*                                     */
    /* *************************************/
    /**
     * 初始化Views
     */
    private void initViews() {
        // Binds every view used by the rest of the fragment. It must run before initFromIntent and
        // restoreFaceState, which write into these views.
        rootView.findViewById(R.id.header_back).setOnClickListener(this);
        TextView headerTitle = (TextView) rootView.findViewById(R.id.header_title);
        headerTitle.setText(R.string.identity_auto_title);
        statusFlagLayout = (OpenAccountFlagLinearLayout) rootView.findViewById(R.id.open_flag_view);
        frontBgView = (ImageView) rootView.findViewById(R.id.iv_bg_id_front);
        backBgView = (ImageView) rootView.findViewById(R.id.iv_bg_id_back);
        frontDemoView = (TextView) rootView.findViewById(R.id.tv_bg_id_front_demo);
        frontDemoView.setOnClickListener(this);
        backDemoView = (TextView) rootView.findViewById(R.id.iv_bg_id_back_demo);
        backDemoView.setOnClickListener(this);
        frontImageView = (LoadRoundImage) rootView.findViewById(R.id.real_name_fragment_id_front);
        backImageView = (LoadRoundImage) rootView.findViewById(R.id.real_name_fragment_id_back);
        frontMaskView = rootView.findViewById(R.id.view_frone_mask_laye_bg);
        backMaskView = rootView.findViewById(R.id.view_back_mask_laye_bg);
        frontTagView = (ImageView) rootView.findViewById(R.id.real_name_fragment_id_front_tag);
        backTagView = (ImageView) rootView.findViewById(R.id.real_name_fragment_id_back_tag);
        frontTakeView = (TextView) rootView.findViewById(R.id.real_name_fragment_id_front_take);
        backTakeView = (TextView) rootView.findViewById(R.id.real_name_fragment_id_back_take);
        frontTakeView.setOnClickListener(this);
        backTakeView.setOnClickListener(this);
        nameEdit = (EditText) rootView.findViewById(R.id.real_name_fragment_name);
        nameEdit.addTextChangedListener(new EditTextWatcher(nameEdit, 15));
        nameEdit.setOnFocusChangeListener(this);
        // 标记onResume时是否需要聚焦姓名输入框
        nameEdit.setTag(false);
        idCardNoEdit = (ClearEditText) rootView.findViewById(R.id.real_name_fragment_id);
        idCardNoEdit.setClearEditTextFocusListener(new ClearFocusListener());
        rootView.findViewById(R.id.real_name_fragment_save).setOnClickListener(this);
        rootView.findViewById(R.id.rl_identity_auto_shoot_face_item).setOnClickListener(this);
        faceHintView = (TextView) rootView.findViewById(R.id.tv_identity_auto_shoot_face_hint);
        faceStatusView = (ImageView) rootView.findViewById(R.id.iv_identity_auto_shoot_status);
        errorTipsView = (TextView) rootView.findViewById(R.id.real_name_fragment_error_tips);
        errorTipsView.setVisibility(View.GONE);
        // onResume casts this tag to int, so it must always hold an Integer, and -1 stands for no
        // tip shown.
        errorTipsView.setTag(-1);
        mobileChangeView = (TextView) rootView.findViewById(R.id.tv_focus_change_mobile);
        mobileChangeView.setOnClickListener(this);
        identityTipsView = (TextView) rootView.findViewById(R.id.identity_auto_tips_view);
        // A non-empty server message stored under idcard_username_same replaces the layout text of
        // the tips view.
        String message = SharedPrefs.getString("idcard_username_same");
        if (StringUtils.isNotEmpty(message)) {
            identityTipsView.setText(message);
        }

    }

    /**
     * 初始化保存的图片
     */
    private void loadSavedImages() {
        // Both sides are read from SharedPrefs, so whatever paths are stored there decide whether
        // each side shows an image or the empty capture prompt.
        loadFrontImage();
        loadBackImage();
    }

    /**
     * 从传递的Intent中配置
     */
    private void initFromIntent() {
        // "from" defaults to 2 when the extra is missing. The status list is used only when it has
        // exactly 5 entries, and index 0 is this step.
        if (hostActivity.getIntent() != null) {
            int from = hostActivity.getIntent().getIntExtra("from", 2);
            statusFlagLayout.setFrom(from);
            ArrayList<Integer> statusList = hostActivity.getIntent().getIntegerArrayListExtra("statusList");
            if (statusList != null && statusList.size() == 5) {
                statusFlagLayout.setStatusList(statusList, 0);
            }
            // Only the first record for the account is used. Its values are copied into the saved
            // fields so that isInfoChanged can later detect edits.
            List<IDCardUserRecord> lists = IDCardUserRecord.find(IDCardUserRecord.class, "accountId = ?", UserContext.getCurrentUser().getAccountId());
            if (lists.size() != 0) {
                idCardRecord = lists.get(0);
                nameEdit.setText(idCardRecord.cardname);
                idCardNoEdit.setText(idCardRecord.cardno);
                savedName = idCardRecord.cardname;
                savedIdCardNo = idCardRecord.cardno;
                frontImageId = idCardRecord.posimageid;
                backImageId = idCardRecord.oppimageid;
                savedFrontId = frontImageId;
                savedBackId = backImageId;
                frontImagePath = idCardRecord.posimagethumurl;
                backImagePath = idCardRecord.oppimagethumurl;
                // These are stored so that loadFrontImage, loadBackImage and showErrorState load
                // the record's images.
                SharedPrefs.put("ID_CARD_FRONT_FILE_PATH", frontImagePath);
                SharedPrefs.put("ID_CARD_BACK_FILE_PATH", backImagePath);
                // showErrorDetails either marks the rejected sides or loads both images. After
                // that, updateViewState locks inputs according to the record's isModify and
                // isModifyImages flags.
                showErrorDetails();
                updateViewState(idCardRecord.isModify, idCardRecord.isModifyImages);
            } else {
                // Clearing the keys first makes loadSavedImages fall through to resetFrontView and
                // resetBackView, so images left from an earlier session are not shown.
                SharedPrefs.put("ID_CARD_FRONT_FILE_PATH", "");
                SharedPrefs.put("ID_CARD_BACK_FILE_PATH", "");
                loadSavedImages();
            }
        } else {
            // Without an intent, both sides show the empty capture prompt and no record is loaded.
            resetFrontView();
            resetBackView();
        }
    }

    /**
     * 将数据保存为文本文件
     *
     * @param serverResponse 待保存数据
     * @return 保存后的路径
     */
    public String saveBytesToFile(byte[] serverResponse) {
        // 存储文件名
        String fileName = null;
        // Returns null when the file cannot be created or the data is shorter than 3 bytes. For
        // example, a 2-byte array gives null, and submitAuth then skips the face upload. A null
        // array throws NullPointerException at the length check.
        File livingBodyFile = createLivingBodyFile();
        fileName = livingBodyFile == null ? "" : livingBodyFile.getPath();
        if (serverResponse.length < 3 || fileName.equals("")) {
            return null;
        }
        // The stream is closed by try-with-resources even when write fails. Any exception makes
        // the method return null instead of a path.
        try (OutputStream outputStream = new FileOutputStream(new File(fileName))) {
            // 写数据到文件
            outputStream.write(serverResponse, 0, serverResponse.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return fileName;
    }

    /**
     * 加载正面图片
     */
    void loadFrontImage() {
        // Reading the path again from SharedPrefs picks up a new capture, or a URL returned by an
        // upload.
        frontImagePath = SharedPrefs.getString("ID_CARD_FRONT_FILE_PATH");
        if (!StringUtils.isEmpty(frontImagePath)) {
            // A path that contains "http" anywhere goes to the network loader, so an uploaded
            // image's URL loads remotely and any other path loads as a local file.
            if (frontImagePath.indexOf("http") != -1) {
                ImageLoader.getInstance().loadNetImage(hostActivity, frontImagePath, frontImageView, R.drawable.bg_img_loading_s, R.drawable.bg_img_loading_s);
            } else {
                ImageLoader.getInstance().loadLocalImage(hostActivity, frontImagePath, frontImageView, R.drawable.bg_img_loading_s, R.drawable.bg_img_loading_s);
            }
            // A non-empty path marks the side as submitted and sets its tag to -1, which removes
            // an earlier rejection tag 6.
            setFrontPhotoState(false);
        } else {
            // 重置正面视图
            resetFrontView();
        }
    }

    /**
     * 消息处理
     */
    @Override
    protected void handleMessage(Message msg) {
        // Branches on msg.what. msg.obj is a DynaCommonResult for the upload and submit results
        // and an IDCardResult for the OCR result, and retcode 200 means success.
        super.handleMessage(msg);
        // 身份信息提交结果
        if (msg.what == 805306369) {
            // A failed submission closes the loading dialog, shows the server message and logs it
            // under R00002.
            DynaCommonResult response = (DynaCommonResult) msg.obj;
            if (response.retcode != 200) {
                dismissLoadingDialog();
                showToast(response.msg);
                logEvent("R00002", response.msg);
            } else {
                // The flags start as true, or as the stored record's values, and are replaced by
                // the response's data item when it has one. Any exception while reading that item
                // is ignored, so the defaults stay in place.
                boolean modify = true;
                boolean modifyImages = true;
                if (idCardRecord != null) {
                    modify = idCardRecord.isModify;
                    modifyImages = idCardRecord.isModifyImages;
                }
                if (response.data != null) {
                    try {
                        // The data entry is checked for non-empty text before it is cast to
                        // ResultItem.
                        if (!StringUtils.isEmpty(response.data.getString("data"))) {
                            ResultItem items = (ResultItem) response.data.get("data");
                            if (items != null) {
                                modify = items.getBoolean("isModify", true);
                                modifyImages = items.getBoolean("isModifyImages", true);
                                isModifyImages = modifyImages;
                                isModify = modify;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // The record stores what the fields show now. After uploads, the image paths hold
                // the server URLs, so the full and thumbnail URL fields both get the same value.
                String name = nameEdit.getText().toString().trim();
                String cardNo = idCardNoEdit.getText().toString().trim();
                if (idCardRecord != null) {
                    idCardRecord.cardno = cardNo;
                    idCardRecord.cardname = name;
                    idCardRecord.oppimageid = backImageId;
                    idCardRecord.posimageid = frontImageId;
                    idCardRecord.posimageurl = frontImagePath;
                    idCardRecord.oppimageurl = backImagePath;
                    idCardRecord.posimagethumurl = frontImagePath;
                    idCardRecord.oppimagethumurl = backImagePath;
                    idCardRecord.isModify = modify;
                    idCardRecord.isModifyImages = modifyImages;
                    idCardRecord.update();
                } else {
                    // A new record also stores infoSource, which is 1 for manual entry and 2 after
                    // OCR filled the fields.
                    IDCardUserRecord record = new IDCardUserRecord(UserContext.getCurrentUser().getAccountId(), cardNo, name, infoSource, frontImageId, backImageId);
                    record.posimageurl = frontImagePath;
                    record.oppimageurl = backImagePath;
                    record.posimagethumurl = frontImagePath;
                    record.oppimagethumurl = backImagePath;
                    record.isModify = modify;
                    record.isModifyImages = modifyImages;
                    IDCardUserRecord.save(record);
                }
                // The face mediaId is saved for the account. setFaceVerified reads it back on a
                // background thread when the screen is opened again.
                if (livingBodyRecord != null) {
                    livingBodyRecord.mediaid = mediaId;
                    livingBodyRecord.update();
                } else {
                    LivingBodyUserRecord bodyRecord = new LivingBodyUserRecord(mediaId, UserContext.getCurrentUser().getAccountId());
                    LivingBodyUserRecord.save(bodyRecord);
                }
                // onSubmitSuccess clears AppState.faceResult, sets the finish flags and clears the
                // stored paths before the success dialog appears.
                logEvent("R00001");
                onSubmitSuccess();
                showSaveSuccessDialog();
            }

        } else if (msg.what == 805306370) {
            // Shows the no-network message and logs it under R00002, the same way a rejected
            // submission is logged.
            dismissLoadingDialog();
            showToast(R.string.base_not_connect_notwork);
            logEvent("R00002", getString(R.string.base_not_connect_notwork));

        } else if (msg.what == 268435537) {
            // 正面上传成功
            DynaCommonResult response = (DynaCommonResult) msg.obj;
            // Nothing happens when the response has no data, and a non-200 code shows the message
            // and closes the loading dialog.
            if (response.retcode == 200) {
                if (response.data != null) {
                    ResultItem itemsData = (ResultItem) response.data.get("data");
                    String id = itemsData.getString("id");
                    String imageUrl = itemsData.getString("turl");
                    Logger.info(TAG, "-->正面上传成功，开始face ++ 获取...，图片ID = " + id);
                    frontImageId = id;
                    frontImagePath = imageUrl;
                    // The URL replaces the local file path in storage, so later loads take the
                    // network branch in loadFrontImage.
                    SharedPrefs.put("ID_CARD_FRONT_FILE_PATH", imageUrl);
                    // OCR runs only when isModify is false and the upload is not part of a
                    // submission, so a submission never overwrites the fields with OCR values.
                    if (!isModify && !isImageCommiting) {
                        recognizeIdCard(frontImageId);
                    }
                    // The flag is cleared before calling submitAuth, which sets it again only if
                    // another image still has to be uploaded.
                    if (isImageCommiting) {
                        isImageCommiting = false;
                        submitAuth();
                    }
                }
            } else {
                showToast(response.msg);
                dismissLoadingDialog();
            }

            // 反面上传成功
        } else if (msg.what == 268435538) {
            DynaCommonResult response = (DynaCommonResult) msg.obj;
            if (response.retcode == 200) {
                if (response.data != null) {
                    ResultItem itemsData = (ResultItem) response.data.get("data");
                    String id = itemsData.getString("id");
                    String imageUrl = itemsData.getString("turl");
                    Logger.info(TAG, "-->反面上传成功，开始face ++ 获取...，图片ID = " + id);
                    backImageId = id;
                    backImagePath = imageUrl;
                    SharedPrefs.put("ID_CARD_BACK_FILE_PATH", imageUrl);
                    // Unlike the front, the back triggers no OCR. Outside a submission the loading
                    // dialog is closed here instead.
                    if (isImageCommiting) {
                        isImageCommiting = false;
                        submitAuth();
                    } else {
                        dismissLoadingDialog();
                    }
                }
            } else {
                showToast(response.msg);
                dismissLoadingDialog();
            }
            // 人脸上传成功并获取mediaId
        } else if (msg.what == 268435539) {
            // This is the last upload in the chain started by submitAuth. The returned id becomes
            // mediaId, which submitCardInfo sends along with the card data.
            DynaCommonResult response = (DynaCommonResult) msg.obj;
            if (response.retcode == 200) {
                if (response.data != null) {
                    ResultItem itemsData = (ResultItem) response.data.get("data");
                    mediaId = itemsData.getString("id");
                    submitCardInfo();
                }
            } else {
                showToast(response.msg);
                dismissLoadingDialog();
            }
        } else if (msg.what == 268435465) {
            // Shows the server-error message and closes the loading dialog whenever this message
            // code arrives.
            showToast(R.string.base_server_error_tip);
            dismissLoadingDialog();
        } else if (msg.what == 1610612753) {
            // On success, the card data is submitted when isModify is false, and otherwise the
            // step is completed locally. On failure, only the server message is shown.
            DynaCommonResult response = (DynaCommonResult) msg.obj;
            if (response.retcode != 200) {
                showToast(response.msg);
            } else {
                if (!isModify) {
                    submitCardInfo();
                } else {
                    onSubmitSuccess();
                    showSaveSuccessDialog();
                }
            }
        } else if (msg.what == 1610612754) {
            // Closes the loading dialog and shows the generic server-error message.
            dismissLoadingDialog();
            showToast(R.string.base_server_error_tip);
            // 身份证OCR信息识别结果
        } else if (msg.what == 805306371) {
            // A null result or a missing idCardInfo passes null to fillFromIdCard, which leaves
            // the fields unchanged.
            IDCardResult mediaOcrResult = (IDCardResult) msg.obj;
            IDCardInfo idCardInfo = null;
            if (mediaOcrResult != null && mediaOcrResult.idCardInfo != null) {
                idCardInfo = mediaOcrResult.idCardInfo;
            }
            fillFromIdCard(idCardInfo);
            // When a name was read, the name field is focused and its tag is set to true, so
            // onResume focuses the field instead of clearing its focus.
            if (idCardInfo != null && StringUtils.isNotEmpty(idCardInfo.cardName)) {
                nameEdit.requestFocus();
                nameEdit.setTag(true);
                NavigationUtils.moveCursorToEnd(nameEdit);
            }
        } else if (msg.what == 805306372) {

        }
    }

    /**
     * Overwrites both fields and sets infoSource to 2. Null input leaves the fields and infoSource
     * unchanged. Nothing shown here sets infoSource back to 1, so later manual edits still submit
     * 2.
     */
    void fillFromIdCard(IDCardInfo info) {
        if (info != null) {
            nameEdit.setText(info.cardName);
            idCardNoEdit.setText(info.cardNo);
            infoSource = 2;
        }
    }

    /**
     * Only non-empty ids replace the stored ones, so passing null for one side keeps that side's
     * current id.
     */
    void updateImageIds(String frontId, String backId, IDCardInfo info) {
        if (!StringUtils.isEmpty(frontId)) {
            frontImageId = frontId;
        }
        if (!StringUtils.isEmpty(backId)) {
            backImageId = backId;
        }
    }

    /**
     * Here a false argument locks an input and sets the matching isModify or isModifyImages field
     * to true. For example, a record with modify false and modifyImages true locks the text, sets
     * isModify to true, leaves isModifyImages false and keeps both capture buttons enabled.
     */
    void updateViewState(boolean modify, boolean modifyImages) {
        // When images may not be changed, both capture buttons switch to the finished text in grey
        // and are disabled on the next lines.
        if (!modifyImages) {
            isModifyImages = true;
            frontTakeView.setText(R.string.identity_auto_shoot_face_finish);
            frontTakeView.setTextColor(getResources().getColor(R.color.color_gray));
            frontTakeView.setSelected(false);
            backTakeView.setText(R.string.identity_auto_shoot_face_finish);
            backTakeView.setTextColor(getResources().getColor(R.color.color_gray));
            backTakeView.setSelected(false);
            frontTagView.setBackgroundResource(R.mipmap.bg_video_auth);
            backTagView.setBackgroundResource(R.mipmap.bg_video_auth);
        }
        frontTakeView.setEnabled(modifyImages);
        backTakeView.setEnabled(modifyImages);
        // When the text may not be changed, the name and number are greyed out, the change-mobile
        // link and the tips are hidden and the split view is shown. Otherwise the tips view is
        // shown and the split view hidden.
        if (!modify) {
            // 置灰
            isModify = true;
            nameEdit.setTextColor(getResources().getColor(R.color.gray_general_desc));
            idCardNoEdit.setTextColor(getResources().getColor(R.color.gray_general_desc));
            mobileChangeView.setVisibility(View.GONE);
            identityTipsView.setVisibility(View.GONE);
            rootView.findViewById(R.id.identity_auto_tips_split_view).setVisibility(View.VISIBLE);
        } else {
            identityTipsView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.identity_auto_tips_split_view).setVisibility(View.GONE);
        }
        nameEdit.setEnabled(modify);
        idCardNoEdit.setEnabled(modify);
    }

    /**
     * Returns false only when the name, number and both image ids equal the saved values,
     * mFaceState equals live_body_finish and AppState.resubmit is false. For example, reopening a
     * saved record with live_body_finish true and changing nothing returns false, and submitAuth
     * then shows the not-modified toast.
     */
    boolean isInfoChanged(String name, String cardNo) {
        boolean result = true;
        if (savedName.equals(name) && savedIdCardNo.equals(cardNo) && savedBackId.equals(backImageId) && savedFrontId.equals(frontImageId)) {
            // restoreFaceState sets mFaceState from this same flag, so the two differ only if a
            // face result was handled after the screen opened.
            boolean liveBodyDone = SharedPrefs.getBoolean("live_body_finish", false);
            if (mFaceState == liveBodyDone) {
                if (AppState.resubmit) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Works like loadFrontImage for the back side, and a non-empty path clears rejection tag 7.
     */
    void loadBackImage() {
        backImagePath = SharedPrefs.getString("ID_CARD_BACK_FILE_PATH");
        if (!StringUtils.isEmpty(backImagePath)) {
            if (backImagePath.indexOf("http") != -1) {
                ImageLoader.getInstance().loadNetImage(hostActivity, backImagePath, backImageView, R.drawable.bg_img_loading_s, R.drawable.bg_img_loading_s);
            } else {
                ImageLoader.getInstance().loadLocalImage(hostActivity, backImagePath, backImageView, R.drawable.bg_img_loading_s, R.drawable.bg_img_loading_s);
            }
            setBackPhotoState(false);
        } else {
            // 重置反面视图
            resetBackView();
        }
    }

    /**
     * Shows the front image with a status mark. An error shows the not-passed icon and tag 6,
     * which submitAuth refuses. Otherwise the submitted icon is shown and the tag is -1. Either
     * way the button changes to retake and the placeholder and demo are hidden.
     */
    void setFrontPhotoState(boolean hasError) {
        frontImageView.setVisibility(View.VISIBLE);
        frontTagView.setVisibility(View.VISIBLE);
        if (hasError) {
            frontTagView.setBackgroundResource(R.mipmap.bg_video_not_pass);
            frontTagView.setTag(6);
        } else {
            frontTagView.setBackgroundResource(R.mipmap.bg_video_submited);
            frontTagView.setTag(-1);
        }
        frontTakeView.setText(R.string.idcard_retake_text);
        frontTakeView.setSelected(true);
        frontTakeView.setTextColor(getResources().getColor(R.color.white));
        frontBgView.setVisibility(View.GONE);
        frontDemoView.setVisibility(View.GONE);
        frontTakeView.setVisibility(View.VISIBLE);
        frontMaskView.setVisibility(View.VISIBLE);
    }

    /**
     * Detail codes "1", "6" and "7" mark both sides, the front or the back. errorState collects
     * them: 6 followed by 7, or 7 followed by 6, becomes 8. Each showErrorState call also marks
     * the other side as not rejected, which is why the block after the loop marks both sides again
     * when the state is 8.
     */
    void showErrorDetails() {
        // When entry 0 has no details, both images load normally from their stored paths.
        ErrorInfo info = ErrorInfoManager.getInstance().getErrorInfo(0);
        if (info != null && info.errorDetails != null && info.errorDetails.size() > 0) {
            for (ErrorDetailInfo errorInfo : info.errorDetails) {
                if ("1".equals(errorInfo.code)) {
                    // 正背面全部错误
                    showErrorState(errorInfo.desc, 3);
                    // Code "1" sets 8 directly, so a later "6" or "7" changes it to 6 or 7,
                    // because those branches test only for 7 or 6.
                    errorState = 8;
                }
                if ("6".equals(errorInfo.code)) {
                    showErrorState(errorInfo.desc, 1);
                    if (errorState == 7) {
                        // 正背面全部错误
                        errorState = 8;
                    } else {
                        errorState = 6;
                    }
                }
                if ("7".equals(errorInfo.code)) {
                    showErrorState(errorInfo.desc, 2);
                    if (errorState == 6) {
                        // 正背面全部错误
                        errorState = 8;
                    } else {
                        errorState = 7;
                    }
                }
            }
            // Example: details [6, 7] call showErrorState with 1 and then 2, which leaves only the
            // back tagged. errorState is 8, so both sides are tagged again here. The tip keeps the
            // text of the last detail.
            if (errorState == 8) {
                setFrontPhotoState(true);
                setBackPhotoState(true);
            }
        } else {
            loadSavedImages();
        }
        // 错误信息其他错误
        info = ErrorInfoManager.getInstance().getErrorInfo(5);
        // The general error entry 5 is appended to an existing tip with the "、" separator. For
        // example, tip "A" plus a detail desc "B" gives "A、B" and tag 99. A hidden tip is shown
        // with tag 5 and only the error message.
        if (info != null && !StringUtils.isEmpty(info.errorMsg)) {
            if (errorTipsView.getVisibility() != View.VISIBLE) {
                errorTipsView.setTag(5);
                errorTipsView.setVisibility(View.VISIBLE);
            } else {
                errorTipsView.setTag(99);
            }
            // When the tip already has text, the first detail's desc is used if there is one, and
            // errorMsg otherwise.
            String str = errorTipsView.getText().toString();
            if (!StringUtils.isEmpty(str)) {
                String msg = info.errorMsg;
                if (info.errorDetails != null && info.errorDetails.size() > 0) {
                    msg = info.errorDetails.get(0).desc;
                }
                errorTipsView.setText(str + "、" + msg);
            } else {
                errorTipsView.setText(info.errorMsg);
            }
        }
    }

    /**
     * Works like setFrontPhotoState for the back side, with tag 7 marking a rejected back image
     * that submitAuth refuses.
     */
    void setBackPhotoState(boolean hasError) {
        backImageView.setVisibility(View.VISIBLE);
        backTagView.setVisibility(View.VISIBLE);
        if (hasError) {
            backTagView.setBackgroundResource(R.mipmap.bg_video_not_pass);
            backTagView.setTag(7);
        } else {
            backTagView.setBackgroundResource(R.mipmap.bg_video_submited);
            backTagView.setTag(-1);
        }
        backTakeView.setText(R.string.idcard_retake_text);
        backTakeView.setSelected(true);
        backTakeView.setTextColor(getResources().getColor(R.color.white));
        backBgView.setVisibility(View.GONE);
        backDemoView.setVisibility(View.GONE);
        backTakeView.setVisibility(View.VISIBLE);
        backMaskView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the keyboard and then decides whether to leave directly, to finish the step, or to ask
     * before discarding input.
     */
    @Override
    public void onBackPressed() {
        KeyboardUtils.hideKeyboard(hostActivity);
        // A step that is already done just closes the activity and changes no stored flags.
        if (statusFlagLayout.isStepDone(0)) {
            hostActivity.finish();
        } else {
            boolean isIdCardDone = SharedPrefs.getBoolean("id_card_finish", false);
            // OCR 和人脸全部成功
            boolean isLiveBodyDone = SharedPrefs.getBoolean("live_body_finish", false);
            // 修改成功返回并清除缓存数据
            if (isIdCardDone && isLiveBodyDone) {
                // When both the ID and face parts are finished, the capture folders are deleted.
                // Unless the page came from "from" 3 in resubmit mode, step 0 is marked finished
                // and the face result is dropped before closing.
                clearCacheInBackground();
                // In resubmit mode from "from" 3 the step status stays as it was, and only the
                // activity closes.
                if ((statusFlagLayout.getFrom() == 3) && AppState.resubmit) {
                    hostActivity.finish();
                } else {
                    statusFlagLayout.finishStep(0);
                    AppState.faceResult = null;
                    hostActivity.finish();
                }
            } else {
                // 判断是否已经进入修改状态
                if (hasUnsavedInput() || statusFlagLayout.isStepEdited(0)) {
                    showExitDialog();
                } else {
                    hostActivity.finish();
                }
            }
        }
    }

    /**
     * When canJumpToFacePage is true, the back can be captured only after the front has been
     * uploaded. onResume passes false so that back capture can follow a front capture directly.
     */
    void startBackCapture(boolean canJumpToFacePage) {
        currentGetType = 2;
        // 如果正面未上传，先弹框提示
        if (canJumpToFacePage && StringUtils.isEmpty(frontImageId)) {
            // 弹框提醒先拍正面照
            showToast(R.string.idcard_take_back_tips);
        } else {
            openIdCardCamera();
        }
    }

    @Override
    protected void initServices() {
        // Both services come from ServiceManager, and every upload and submit call made in this
        // class goes through them.
        idCardUploader = ServiceManager.getService(AccountService.class);
        cardSubmitter = ServiceManager.getService(CardSubmitter.class);
    }

    /**
     * 更新人脸拍摄状态
     *
     * @param submit true or false
     */
    void setFaceVerified(boolean submit) {
        // Updates the flag and the face row's text and icon. Even for false, a background thread
        // then loads this account's living-body record, keeping mediaId and the record that
        // handleMessage later updates.
        mFaceState = submit;

        if (submit) {
            faceHintView.setText(R.string.identity_auto_shoot_face_finish);
            faceHintView.setTextColor(getResources().getColor(R.color.black_general_label));
            faceStatusView.setImageResource(R.mipmap.ic_t_right);
        } else {
            faceHintView.setText(R.string.identity_auto_shoot_face_hint);
            faceHintView.setTextColor(getResources().getColor(R.color.gray_general_hint));
            faceStatusView.setImageResource(R.mipmap.ic_right_arrow);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<LivingBodyUserRecord> lists = LivingBodyUserRecord.find(LivingBodyUserRecord.class, "accountId = ?", UserContext.getCurrentUser().getAccountId());
                if (lists.size() != 0) {
                    livingBodyRecord = lists.get(0);
                    mediaId = livingBodyRecord.mediaid;
                }
            }
        }).start();
    }

    /**
     * Shows the empty front slot: the placeholder and demo are visible, while the image, status
     * mark and take button are hidden.
     */
    void resetFrontView() {
        frontImageView.setVisibility(View.GONE);
        frontTagView.setVisibility(View.GONE);
        frontTakeView.setText(R.string.idcard_take_text);
        frontTakeView.setSelected(true);
        frontBgView.setVisibility(View.VISIBLE);
        frontDemoView.setVisibility(View.VISIBLE);
        frontTakeView.setVisibility(View.GONE);
    }

    void resetBackView() {
        backImageView.setVisibility(View.GONE);
        backTagView.setVisibility(View.GONE);
        backTakeView.setText(R.string.idcard_take_text);
        backTakeView.setSelected(true);
        backBgView.setVisibility(View.VISIBLE);
        backDemoView.setVisibility(View.VISIBLE);
        backTakeView.setVisibility(View.GONE);
    }

    /**
     * The liveness activity is started without a request code. Its result is picked up in onResume
     * from AppState.faceResult.
     */
    void startFaceLiveness() {
        // 人脸检测
        Intent intent = new Intent(hostActivity, LivenessModelActivity.class);
        startActivity(intent);
    }

    void startFrontCapture() {
        currentGetType = 1;
        openIdCardCamera();
    }

    /**
     * currentGetType 1 sends card_type 272, and every other value sends 273. Because startActivity
     * is used, onActivityResult gets nothing from this capture, and onResume checks
     * AppState.frontCaptured and backCaptured instead.
     */
    void openIdCardCamera() {
        Intent intent = new Intent(hostActivity, SampleIdcardCaptorActivity.class);
        if (currentGetType == 1) {
            intent.putExtra("card_type", 272);
        } else {
            intent.putExtra("card_type", 273);
        }
        intent.putExtra("capture_mode", 0);
        startActivity(intent);
    }

    /**
     * live_body_finish is set to true by onSubmitSuccess, so after a successful save the face row
     * shows as done when the screen reopens.
     */
    void restoreFaceState() {
        mFaceState = SharedPrefs.getBoolean("live_body_finish", false);
        setFaceVerified(mFaceState);
    }

    /**
     * With both keys empty, the next loadFrontImage or loadBackImage falls back to the empty
     * capture prompt.
     */
    void clearCachedPaths() {
        // 清空图片的存储地址
        SharedPrefs.put("ID_CARD_FRONT_FILE_PATH", "");
        SharedPrefs.put("ID_CARD_BACK_FILE_PATH", "");
    }

    /**
     * startTime is set once, on the first onCreateView, and endTime is now. Both are millisecond
     * strings, so the pair covers the time from opening the page to this submission.
     */
    void submitCardInfo() {
        String endTime = String.valueOf(System.currentTimeMillis());
        CardInfo info = new CardInfo(realName, idCardNo, frontImageId, backImageId, infoSource);
        info.starttime = startTime;
        info.endtime = endTime;
        cardSubmitter.submit(info, mediaId);
    }

    /**
     * 退出时，用户填了数据/拍摄了照片，弹框提示
     */
    void showExitDialog() {
        // The left button leaves the page and throws away the cached files, stored paths and face
        // result. The right button only closes the dialog.
        final ConfirmDialog dialog = new ConfirmDialog(hostActivity);
        dialog.setMessage(getString(R.string.identity_auto_dialog_message));
        dialog.setLeftButton(getString(R.string.identity_auto_dialog_back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // ArchivesActivity opens only when "from" is not 2 and either "from" is 3 or step
                // 0 was edited. For example, "from" 1 with an edited step navigates, "from" 2
                // never does, and "from" 3 always does.
                if (statusFlagLayout.getFrom() != 3 && !statusFlagLayout.isStepEdited(0)) {
                    // 未进入过修改页面
                } else if (statusFlagLayout.getFrom() != 2) {
                    ActivityNavigator.start(hostActivity, ArchivesActivity.class, 14);
                }
                // The cleanup runs before finish so that the next visit starts without cached
                // images or face data.
                clearCacheInBackground();
                clearCachedPaths();
                AppState.faceResult = null;
                hostActivity.finish();
            }
        });
        dialog.setRightButton(getString(R.string.identity_auto_dialog_stay_on), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /* *************************************/
    /*                                     */
    /*               事件  回调              */
    /*                                     */
    /* *************************************/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 3, 1 and 2 are handled only with RESULT_OK. In each case, cameraStatus
        // false opens the permission dialog, and otherwise the new ids are taken from the extras.
        super.onActivityResult(requestCode, resultCode, data);
        // 正反面照片上传Intent
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                boolean cameraStatus = data.getBooleanExtra("cameraStatus", true);
                if (!cameraStatus) {
                    showCameraPermissionDialog();
                } else {
                    IDCardInfo info = null;
                    // With isCancel, only the front id and OCR info are read, and the back id
                    // keeps its current value.
                    if (data.getBooleanExtra("isCancel", false)) {
                        frontImageId = data.getStringExtra("idcardId");
                        info = (IDCardInfo) data.getSerializableExtra("idCardInfo");
                    } else {
                        frontImageId = data.getStringExtra("posimageid");
                        backImageId = data.getStringExtra("oppimageid");

                        info = (IDCardInfo) data.getSerializableExtra("idCardInfo");
                    }
                    // The images are reloaded from the SharedPrefs paths, not from the returned
                    // data, so the capture screen must have stored them there first.
                    loadSavedImages();
                    if (info != null) {
                        fillFromIdCard(info);
                    }
                    updateImageIds(frontImageId, backImageId, info);
                }
            }
            // 重拍正面照片Intent
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                boolean cameraStatus = data.getBooleanExtra("cameraStatus", true);
                if (!cameraStatus) {
                    showCameraPermissionDialog();
                } else {
                    // A front retake can carry OCR info, which replaces the name and number when
                    // present.
                    IDCardInfo info = (IDCardInfo) data.getSerializableExtra("idCardInfo");
                    String idcardId = data.getStringExtra("idcardId");
                    Logger.info(TAG, "--> 重拍正面文件ID=" + idcardId);
                    frontImageId = idcardId;
                    loadSavedImages();
                    if (info != null) {
                        fillFromIdCard(info);
                    }
                    updateImageIds(frontImageId, null, info);
                }
            }

            // 重拍反面照片Intent
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                boolean cameraStatus = data.getBooleanExtra("cameraStatus", true);
                if (!cameraStatus) {
                    showCameraPermissionDialog();
                } else {
                    // A back retake returns only the image id and carries no OCR info.
                    String idcardId = data.getStringExtra("idcardId");
                    Logger.info(TAG, "--> 重拍反面文件ID=" + idcardId);
                    backImageId = idcardId;
                    loadSavedImages();
                    updateImageIds(null, backImageId, null);
                }
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Every camera action first records currentGetType, so onRequestPermissionsResult can
        // restart the same action after permission request 6 is granted.
        switch (v.getId()) {
            // 标题栏返回按钮点击事件
            case R.id.header_back:
                onBackPressed();
                break;

            // 正面照片拍摄按钮Intent
            case R.id.real_name_fragment_id_front_take:
            case R.id.tv_bg_id_front_demo:
                StatisticsUtils.addRecord("E00008", null);
                currentGetType = 1;
                // Without the camera permission the capture waits for onRequestPermissionsResult.
                // With it, capture starts at once.
                if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.CAMERA}, 6);
                } else {
                    //开始拍摄正面
                    startFrontCapture();
                }
                break;

            // 反面照片拍摄按钮Intent
            case R.id.real_name_fragment_id_back_take:
            case R.id.iv_bg_id_back_demo:
                StatisticsUtils.addRecord("E00009", null);
                currentGetType = 2;
                if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.CAMERA}, 6);
                } else {
                    //开始拍摄反面
                    startBackCapture(true);
                }
                break;

            // 人脸检测
            case R.id.rl_identity_auto_shoot_face_item:
                StatisticsUtils.addRecord("E00010", null);
                currentGetType = 4;
                if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.CAMERA}, 6);
                } else {
                    startFaceLiveness();
                }
                break;

            // 提交
            case R.id.real_name_fragment_save:
                StatisticsUtils.addRecord("E00011", null);
                submitAuth();
                break;

            // 申请信息来源改变其他手机
            case R.id.tv_focus_change_mobile:
                // 跳转到安全中心
                ActivityNavigator.start(hostActivity, SecurityActivity.class, 5);
                StatisticsUtils.addRecord("E00043", null);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once per fragment instance and then reused. On the first creation,
        // initViews, initFromIntent and restoreFaceState must run in this order.
        if (rootView == null) {
            startTime = String.valueOf(System.currentTimeMillis());
            hostActivity = getActivity();
            rootView = hostActivity.getLayoutInflater().inflate(R.layout.fragment_identity_auth, null);

            // 埋点
            logEvent("P00007");
            initViews();
            initFromIntent();
            restoreFaceState();
        } else {
            // A reused view still attached to its old parent must be removed from it, because an
            // Android view can have only one parent.
            ViewGroup groups = (ViewGroup) rootView.getParent();
            if (groups != null) {
                groups.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only the name field uses this listener. Losing focus records the trimmed name under
        // E00013.
        switch (v.getId()) {
            case R.id.real_name_fragment_name:
                if (!hasFocus) {
                    // 上传姓名
                    StatisticsUtils.addRecord("E00013", nameEdit.getText().toString().trim());
                }
                Logger.debug("dev", "onFocusChange" + hasFocus + ">>>>>>" + v.getId());
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Empty grantResults, as with an interrupted request, does nothing. Only the first result
        // is checked, because only CAMERA is requested with code 6.
        if (requestCode == 6) {
            if (grantResults.length != 0) {
                // A permanent denial opens the settings dialog, and any other denial asks again at
                // once.
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if (PermissionHelper.isPermanentlyDenied(hostActivity, permissions[0])) {
                        showCameraPermissionDialog();
                    } else {
                        ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.CAMERA},
                                6);
                    }
                } else {
                    // 开始跳转
                    if (currentGetType == 1) {
                        startFrontCapture();
                    } else if (currentGetType == 2) {
                        startBackCapture(true);
                    } else if (currentGetType == 4) {
                        startFaceLiveness();
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        // The nameEdit tag is true only after OCR filled in a name. Otherwise both fields lose
        // focus, so the keyboard does not open on its own.
        super.onResume();
        // EditText聚焦
        if (nameEdit != null) {
            if ((boolean) nameEdit.getTag()) {
                nameEdit.requestFocus();
                nameEdit.setTag(false);
            } else {
                nameEdit.clearFocus();
            }
        }
        // 清除身份证号输入框焦点
        if (idCardNoEdit != null) {
            idCardNoEdit.clearFocus();
        }
        // The tag is read before the blocks below change it, so all three blocks work from the
        // value it had when the screen resumed.
        int errorIndex = (int) errorTipsView.getTag();
        // 正面拍摄完成，上传正面
        if (AppState.frontCaptured) {
            // The flag is cleared first, so the same capture is uploaded only once.
            AppState.frontCaptured = false;
            // The front is reloaded and uploaded. setFrontPhotoState(false) inside loadFrontImage
            // clears the rejected tag 6.
            loadFrontImage();
            uploadIdImage(true);
            // 正面路径或反面图片ID为空时，继续拍摄反面
            if (StringUtils.isEmpty(frontImagePath) || StringUtils.isEmpty(backImageId)) {
                // When the back is still missing, the back capture opens straight away without the
                // front-upload check.
                startBackCapture(false);
            }
            // When only the front was rejected (errorState 6), its tip is resolved: tag 99 becomes
            // 5, which keeps the general error, and tag 0 hides the tip. When both were rejected
            // (8), the state becomes 7, so the tip clears only after the back is recaptured as
            // well.
            if (errorState == 6) {
                if (errorIndex == 99) {
                    errorTipsView.setTag(5);
                } else if (errorIndex == 0) {
                    errorTipsView.setVisibility(View.GONE);
                }
            } else if (errorState == 8) {
                errorState = 7;
            }
        }
        // 反面拍摄完成，上传反面
        if (AppState.backCaptured) {
            // Works like the front block. State 7 resolves the back tip, and state 8 becomes 6,
            // leaving the front still to be recaptured.
            AppState.backCaptured = false;
            loadBackImage();
            uploadIdImage(false);
            if (errorState == 7) {
                if (errorIndex == 99) {
                    errorTipsView.setTag(5);
                } else if (errorIndex == 0) {
                    errorTipsView.setVisibility(View.GONE);
                }
            } else if (errorState == 8) {
                errorState = 6;
            }
        }
        // 人脸拍摄结果
        if (AppState.faceResult != null) {
            // A visible tip drops its general-error part: tag 99 becomes 0 and tag 5 hides the
            // tip. faceResult is kept so that submitAuth can upload it later.
            if (AppState.faceResult.success) {
                if (errorTipsView.getVisibility() == View.VISIBLE) {
                    if (errorIndex == 99) {
                        errorTipsView.setTag(0);
                    } else if (errorIndex == 5) {
                        errorTipsView.setVisibility(View.GONE);
                    }
                }
                setFaceVerified(true);
            } else {
                // A failed face result is discarded, so this message appears only once for that
                // result.
                AppState.faceResult = null;
                showToast("拍摄人脸失败");
            }
        }
        // Closes the permission dialog when the user comes back with the camera permission
        // granted, for example from the settings screen.
        if (permissionDialog != null && permissionDialog.isShowing() && ContextCompat.checkSelfPermission(hostActivity,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            permissionDialog.dismiss();
        }
        // The permission prompt on resume appears only once, while AppState.permissionTipShown
        // stays true, and only while the camera permission is not granted.
        if (!AppState.permissionTipShown && ContextCompat.checkSelfPermission(hostActivity,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The flag is set before the dialog is shown.
            AppState.permissionTipShown = true;
            // 弹框提示开启相机权限
            showCameraPermissionDialog();
        }
    }

    /**
     * 弹框提示开启权限
     */
    void showCameraPermissionDialog() {
        // The dialog is built once and then reused. Its only button here opens the app's settings
        // page.
        if (permissionDialog == null) {
            permissionDialog = new ConfirmDialog(hostActivity);
            permissionDialog.setMessage(getString(R.string.permission_camera_dialog));
            permissionDialog.setRightButton(getString(R.string.base_set), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = NavigationUtils.getAppSettingsIntent(hostActivity);
                    startActivity(intent);
                }
            });
        }
        permissionDialog.show();
    }

    /**
     * 提交成功后重置缓存数据
     */
    void onSubmitSuccess() {
        // The finish flags set below make onBackPressed treat the step as complete.
        AppState.faceResult = null;
        // These flags make onBackPressed treat the step as done, and make restoreFaceState and
        // isInfoChanged see a completed face check.
        SharedPrefs.put("live_body_finish", true);
        SharedPrefs.put("id_card_finish", true);
        dismissLoadingDialog();
        // Goes to the home screen with 5 when the page came from "from" 3 or home_status is 5.
        int status = SharedPrefs.getInt("home_status");
        if (statusFlagLayout.getFrom() == 3 || status == 5) {
            NavigationUtils.navigateHome(hostActivity, 5);
        }
        clearCachedPaths();
    }

    /**
     * 判断页面是否存在未保存数据
     *
     * @return false：页面没有提交任何数据
     */
    boolean hasUnsavedInput() {
        // Returns false only when neither side has a path, the name and number are empty and the
        // face check has not passed. For example, a verified face alone returns true. The method
        // also refreshes realName and idCardNo.
        boolean result;
        if (StringUtils.isEmpty(frontImagePath) && StringUtils.isEmpty(backImagePath)) {
            realName = nameEdit.getText().toString().trim();
            if (StringUtils.isEmpty(realName)) {
                idCardNo = idCardNoEdit.getText().toString().trim();
                if (StringUtils.isEmpty(idCardNo) && !mFaceState) {
                    result = false;
                } else {
                    result = true;
                }
            } else {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * 异步清除缓存
     */
    void clearCacheInBackground() {
        // The deletion runs on its own thread and is not awaited, so finish can run before the
        // folders are gone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileCleaner.deleteFile(new File(StoragePaths.idCardDir));
                FileCleaner.deleteFile(new File(StoragePaths.livingDir));
            }
        }).start();
    }

    /**
     * 保存成功提示
     */
    void showSaveSuccessDialog() {
        // The dialog cannot be dismissed by back or by an outside touch, so the only way out is
        // its button. That button clears the caches and closes the page.
        final ConfirmDialog2 dialog = new ConfirmDialog2(hostActivity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(getString(R.string.idcard_take_save_success_tips));
        dialog.setButton(getString(R.string.base_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                clearCacheInBackground();
                // ArchivesActivity opens only when finishStep(0) returns false. In resubmit mode
                // from "from" 3 it always opens in that case, and otherwise only when "from" is
                // not 2.
                if (statusFlagLayout.getFrom() == 3 && AppState.resubmit) {
                    if (!statusFlagLayout.finishStep(0)) {
                        ActivityNavigator.start(hostActivity, ArchivesActivity.class, 14);
                    }
                    hostActivity.finish();
                } else {
                    if (!statusFlagLayout.finishStep(0)) {
                        if (statusFlagLayout.getFrom() != 2) {
                            ActivityNavigator.start(hostActivity, ArchivesActivity.class, 14);
                        }
                    }
                    hostActivity.finish();
                }
            }
        });
        dialog.show();
    }
}
