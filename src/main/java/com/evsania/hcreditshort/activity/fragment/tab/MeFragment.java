/*
 * Shows the account tab. It draws the logged-in or logged-out state from UserContext, changes the
 * avatar, logs out, and opens the account, order, security and web pages. An avatar change runs as
 * a chain: photo dialog, camera permission, camera capture or an image returned under request code
 * 1, UCrop crop, file upload, then a head-image update. Each step hands off through
 * onActivityResult, onRequestPermissionsResult or handleMessage, where a message's what code picks
 * the branch. refreshLoginState runs on every resume and asks for fresh user info, whose reply
 * updates the shared user object and the income views.
 */
package com.evsania.hcreditshort.activity.fragment.tab;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.activity.LoginActivity;
import com.evsania.hcreditshort.activity.OrderActivity;
import com.evsania.hcreditshort.activity.RegisterActivity;
import com.evsania.hcreditshort.activity.SecurityActivity;
import com.evsania.hcreditshort.activity.VerifyActivity;
import com.evsania.hcreditshort.activity.WebActivity;
import com.evsania.hcreditshort.activity.fragment.home.BaseHomeFragment;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.business.account.AccountService;
import com.evsania.hcreditshort.helper.PermissionHelper;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.net.base.ResultItem;
import com.evsania.hcreditshort.platform.net.http.image.ImageLoader;
import com.evsania.hcreditshort.platform.util.FileCleaner;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;
import com.evsania.hcreditshort.platform.util.ListUtils;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.MediaFileUtils;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.utils.UrlFormatter;
import com.evsania.hcreditshort.view.ConfirmDialog;
import com.evsania.hcreditshort.view.PhotoDialog;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener, so onClick dispatches by view id for every view that initViews
 * registers.
 */
public class MeFragment extends BaseHomeFragment implements View.OnClickListener {
    /**
     * Cached from getActivity() the first time the view is created, and used afterwards as the
     * context for dialogs, strings, navigation and UCrop.
     */
    private Activity activity;

    private View rootView;
    private CircleImageView avatarView;
    private TextView loginView;
    private TextView logoutView;
    private TextView helloView;
    private TextView userNameView;
    private TextView incomeView;
    private TextView inviteFriendsView;
    private View onlineServiceView;

    /**
     * Used only to upload the cropped avatar file; its replies reach handleMessage.
     */
    private AccountService uploader;
    /**
     * Used for user info, logout and head-image updates. Both service fields are filled from
     * ServiceManager in initServices.
     */
    private AccountService userInfoManager;
    private PhotoDialog photoDialog;
    /**
     * Output URI handed to the camera in openCamera; onActivityResult falls back to it for request
     * code 2 when the result intent carries no URI.
     */
    private Uri photoUri;
    /**
     * Created on demand and reset to null once its settings button is used, so the next permanent
     * denial builds a fresh dialog.
     */
    private ConfirmDialog permissionDialog;

    /**
     * Fills the income, invite-count and greeting views. The greeting is the generic hello text
     * when realName is empty, otherwise a masked real name; the second line always shows the
     * masked telephone.
     */
    private void updateIncomeView(double totalIncome, int invitedcount, String realName, String telephone) {
        // Guards every view and string access, since a network reply can arrive after the fragment
        // is detached.
        if (isAdded()) {
            incomeView.setText(StringUtils.formatAmount(totalIncome));
            String invite = String.format(activity.getString(R.string.my_invite_friends_value),
                    invitedcount);
            inviteFriendsView.setText(invite);
            userNameView.setVisibility(View.VISIBLE);
            String name = UserContext.getCurrentUser().getRealname();
            String hello = activity.getString(R.string.my_say_hi_lable);
            if (StringUtils.isEmpty(realName)) {
                helloView.setText(hello);
                userNameView.setText(NavigationUtils.maskText(telephone, 2));
            } else {
                helloView.setText(NavigationUtils.maskText(realName, 1));
                userNameView.setText(NavigationUtils.maskText(telephone, 2));
            }
        }
    }

    /**
     * The crop output goes to a new cache file named by the current time in milliseconds, for
     * example 1700000000000.jpg, limited to 480 by 480 pixels. UCrop returns the result with
     * UCrop.REQUEST_CROP, which onActivityResult turns into an upload.
     */
    private void startCrop(Uri uri) {
        if (isAdded()) {
            UCrop.of(uri, Uri.fromFile(new File(activity.getCacheDir(), String.valueOf(System.currentTimeMillis()) + ".jpg"))).withMaxResultSize(480, 480).start(activity);
        }
    }

    /**
     * Reads the nested "data" item of a user-info reply, copies the flags and auth URL onto the
     * current user, and refreshes the income views only while incomeView is visible.
     */
    private void handleUserInfo(DynaCommonResult dynaCommonResult) {
        if (isAdded()) {
            ResultItem data = (ResultItem) dynaCommonResult.data.get("data");
            double totalIncome = data.getDouble("totalincome");
            int invitedcount = data.getInt("invitedcount");
            String realName = data.getString("realname");
            String telephone = data.getString("mobile");
            int messageCount = data.getInt("messagecount");
            int passwordflag = data.getInt("passwordflag");
            int changephoneflag = data.getInt("changephoneflag");
            String zmxyAuthUrl = data.getString("zmxyAuthUrl");
            // A null current user means the session ended while the request was in flight, so the
            // screen is redrawn in its logged-out form instead.
            if (UserContext.getCurrentUser() != null) {
                UserContext.getCurrentUser().setZmxyAuthUrl(zmxyAuthUrl);
                UserContext.getCurrentUser().setChangephoneflag(changephoneflag);
                UserContext.getCurrentUser().setPasswordflag(passwordflag);
                UserContext.getCurrentUser().setMessagecount(messageCount);
                if (incomeView.getVisibility() == View.VISIBLE) {
                    updateIncomeView(totalIncome, invitedcount, realName, telephone);
                }
            } else {
                refreshLoginState();
            }
        }
    }

    /**
     * Saves the new image id and URL on the current user and persists it, then displays the image
     * only when the stored URL is not blank.
     */
    private void updateAvatar(String id, String url, String turl) {
        if (isAdded()) {
            UserContext.getCurrentUser().setHeadimgId(id);
            UserContext.getCurrentUser().setHeadimgUrl(url);
            UserContext.saveUser(UserContext.getCurrentUser());
            if (!ListUtils.isBlank(UserContext.getCurrentUser().getHeadimgUrl())) {
                ImageLoader.getInstance().display(activity, UserContext.getCurrentUser().getHeadimgUrl(), avatarView);
            }
        }
    }

    /**
     * The loading dialog is told not to close on incoming messages, so it stays up through the
     * upload and the following head-image update until handleMessage dismisses it explicitly.
     */
    private void uploadAvatar(Uri uri) {
        File file = new File(uri.getPath());
        List<File> files = new ArrayList<>();
        files.add(file);
        showLoadingDialog(R.string.my_change_photo_upload);
        setDismissLoadingOnMessage(false);
        uploader.uploadFiles(files, 1, 4);
    }

    /**
     * Binds the views, registers this fragment as the click listener, and applies the income and
     * invite visibility flags from SharedPrefs, where a value of 1 means shown.
     */
    private void initViews() {
        avatarView = (CircleImageView) rootView.findViewById(R.id.iv_me_icon);
        avatarView.setOnClickListener(this);
        loginView = (TextView) rootView.findViewById(R.id.tv_me_login);
        loginView.setOnClickListener(this);
        helloView = (TextView) rootView.findViewById(R.id.tv_my_hello);
        userNameView = (TextView) rootView.findViewById(R.id.tv_my_user_name);
        incomeView = (TextView) rootView.findViewById(R.id.tv_my_income);
        inviteFriendsView = (TextView) rootView.findViewById(R.id.tv_my_invite_friends);
        rootView.findViewById(R.id.me_fragment_card).setOnClickListener(this);
        rootView.findViewById(R.id.me_fragment_bill).setOnClickListener(this);
        rootView.findViewById(R.id.me_fragment_help).setOnClickListener(this);
        rootView.findViewById(R.id.me_fragment_safe).setOnClickListener(this);
        rootView.findViewById(R.id.me_fragment_about).setOnClickListener(this);
        //邀请好友
        rootView.findViewById(R.id.my_income_click).setOnClickListener(this);
        rootView.findViewById(R.id.my_invite_click).setOnClickListener(this);

        onlineServiceView = rootView.findViewById(R.id.me_fragment_online_service);
        onlineServiceView.setOnClickListener(this);
        logoutView = (TextView) rootView.findViewById(R.id.tv_me_activity_login_out);
        logoutView.setOnClickListener(this);

        int income = SharedPrefs.getInt("show_user_income", 0);
        int invite = SharedPrefs.getInt("show_user_invite", 0);
        if (income == 1) {
            rootView.findViewById(R.id.my_income_click).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.me_income_divider).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.my_income_click).setVisibility(View.GONE);
            rootView.findViewById(R.id.me_income_divider).setVisibility(View.GONE);
        }

        // This block runs after the income block and both write the shared divider, so the divider
        // ends up following the invite flag alone. For example, income 1 and invite 0 leaves the
        // income row visible and the divider gone.
        if (invite == 1) {
            rootView.findViewById(R.id.my_invite_click).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.me_income_divider).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.my_invite_click).setVisibility(View.GONE);
            rootView.findViewById(R.id.me_income_divider).setVisibility(View.GONE);
        }
    }

    private void initData() {
    }

    /**
     * A stored registration-success flag sends the user to login, otherwise to registration.
     */
    private void goLoginOrRegister() {
        if (SharedPrefs.getBoolean("key_register_success")) {
            NavigationUtils.startActivity(activity, LoginActivity.class, null, false);
        } else {
            NavigationUtils.startActivity(activity, RegisterActivity.class, null, false);
        }
    }

    private void dismissPhotoDialog() {
        if (photoDialog != null) {
            photoDialog.dismiss();
        }
    }

    /**
     * Logout runs only after the user confirms. The confirm handler closes the dialog first and
     * then starts logout.
     */
    private void showLogoutDialog() {
        if (isAdded()) {
            final ConfirmDialog dialog = new ConfirmDialog(activity);
            dialog.setMessage(activity.getString(R.string.login_out_dialog_message));
            dialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    logout();
                }
            });
            dialog.show();
        }
    }

    /**
     * Shows a loading message and asks the account service to log out. After a fixed 2000 ms
     * delay, and not in response to any reply, it clears the local session, redraws the logged-out
     * state and navigates home.
     */
    private void logout() {
        showLoadingDialog("正在安全退出...");
        userInfoManager.logout();
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                UserContext.logout();
                refreshLoginState();
                NavigationUtils.navigateHome(activity, 2);
            }
        }, 2000);
    }

    /**
     * The dialog is built once and reused. Taking a photo checks the camera permission first;
     * without it, a request with code 6 goes out and its answer is handled in
     * onRequestPermissionsResult.
     */
    private void showPhotoDialog() {
        if (photoDialog == null) {
            photoDialog = new PhotoDialog(activity);
            photoDialog.setOnTakePhotoListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.CAMERA},
                                6);
                    } else {
                        openCamera();
                    }
                }
            });
        }
        photoDialog.show();
    }

    /**
     * resolveActivity confirms that some app can take the capture intent before it is started, and
     * a toast is shown when none exists. The photo dialog closes only after the camera has been
     * launched.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            // Stored in a field because camera apps given EXTRA_OUTPUT often return no data URI,
            // and onActivityResult needs this path to find the photo.
            photoUri = Uri.fromFile(MediaFileUtils.createImageFile());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            activity.startActivityForResult(intent, 2);
            dismissPhotoDialog();
        } else {
            showToast("没有找到相机");
        }
    }

    /**
     * This renders whichever state UserContext reports. When logged in, it also
     * asks for fresh user info, and that reply reaches handleUserInfo through handleMessage.
     */
    public void refreshLoginState() {
        if (isAdded()) {
            if (UserContext.isLoggedIn()) {
                // The request only starts a refresh. Until its reply reaches handleUserInfo, the
                // views below show the values already cached on the current user.
                userInfoManager.requestUserInfo();
                loginView.setVisibility(View.GONE);
                logoutView.setVisibility(View.VISIBLE);
                if (!StringUtils.isEmpty(UserContext.getCurrentUser().getHeadimgUrl())) {
                    ImageLoader.getInstance().loadNetImage(activity, UserContext.getCurrentUser().getHeadimgUrl(), avatarView, R.mipmap.ic_me_avatar_blue, R.mipmap.ic_me_avatar_blue);
                } else {
                    avatarView.setImageResource(R.mipmap.ic_me_avatar_blue);
                }
                // The income views are filled from cached values only when
                // KeyboardUtils.shouldHideIncome returns false.
                if (!KeyboardUtils.shouldHideIncome(activity)) {
                    updateIncomeView(UserContext.getCurrentUser().getTotalincome(), UserContext.getCurrentUser().getInvitedcount(), UserContext.getCurrentUser().getRealname(), UserContext.getCurrentUser().getMobile());
                }
                rootView.findViewById(R.id.ll_my_user_name).setVisibility(View.VISIBLE);
                String name = UserContext.getCurrentUser().getRealname();
                String telephone = UserContext.getCurrentUser().getMobile();
                String hello = activity.getString(R.string.my_say_hi_lable);
                if (StringUtils.isEmpty(name)) {
                    helloView.setText(hello);
                    userNameView.setText(NavigationUtils.maskText(telephone, 2));
                } else {
                    helloView.setText(NavigationUtils.maskText(name, 1));
                    userNameView.setText(NavigationUtils.maskText(telephone, 2));
                }
                onlineServiceView.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.view_service_online).setVisibility(View.VISIBLE);
            } else {
                avatarView.setImageResource(R.mipmap.ic_me_avatar_whi);
                logoutView.setVisibility(View.GONE);
                loginView.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.ll_my_user_name).setVisibility(View.GONE);
                onlineServiceView.setVisibility(View.GONE);
                rootView.findViewById(R.id.view_service_online).setVisibility(View.GONE);
                // The logged-out state shows a fixed zero amount and an invite count of 0, using
                // the same format string as updateIncomeView.
                incomeView.setText("0.00" + "元");
                String invite = String.format(activity.getString(R.string.my_invite_friends_value),
                        0);
                inviteFriendsView.setText(invite);
            }
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Upload finished. On a 200 reply the avatar is updated and saved locally, the thumbnail
        // URL is stored, and the new image id is sent to the account service. The loading dialog
        // stays up until that service replies in the branch below; any other reply closes it here.
        if (msg.what == 268435464) {
            DynaCommonResult dynaCommonResult = (DynaCommonResult) msg.obj;
            if (dynaCommonResult.retcode != 200 || dynaCommonResult.data == null) {
                dismissLoadingDialog();
            }
            if (dynaCommonResult.retcode == 200) {
                ResultItem item = dynaCommonResult.data;
                if (item != null) {
                    ResultItem data = (ResultItem) item.get("data");
                    String id = data.getString("id");
                    String url = data.getString("url");
                    String turl = data.getString("turl");
                    updateAvatar(id, url, turl);
                    SharedPrefs.put("user_icon_url", turl);
                    userInfoManager.updateHeadImage(id);
                }
            }
            dismissPhotoDialog();
        } else if (msg.what == 268435465) {
            showToast(R.string.base_server_error_tip);
            dismissLoadingDialog();
            dismissPhotoDialog();
        } else if (msg.what == 268435466) {
            DynaCommonResult dynaCommonResult = (DynaCommonResult) msg.obj;
            Logger.debug(TAG, "--> progressInfo.completeSize-->" + dynaCommonResult.progress.completeSize);
        } else if (msg.what == 536870923) {
            dismissLoadingDialog();
            DynaCommonResult dynaCommonResult = (DynaCommonResult) msg.obj;
            if (dynaCommonResult.retcode == 200) {
                showToast(R.string.my_change_photo_success);
            }
        } else if (msg.what == 536870924) {
            dismissLoadingDialog();
            showToast(R.string.my_change_photo_error);
        } else if (msg.what == 536870939) {
            dismissLoadingDialog();
            DynaCommonResult dynaCommonResult = (DynaCommonResult) msg.obj;
            if (dynaCommonResult.retcode == 200) {
                Logger.debug(TAG, "获取用户信息成功");
                handleUserInfo(dynaCommonResult);
            }
        }
    }

    @Override
    protected void initServices() {
        uploader = ServiceManager.getService(AccountService.class);
        userInfoManager = ServiceManager.getService(AccountService.class);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a null result intent does nothing.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                startCrop(data.getData());
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // A URI returned in the result takes precedence over the stored output URI. Cropping
            // starts only for a photo taken, and only if a file exists at that path.
            Uri uri = photoUri;
            if (data != null) {
                Uri pickPhotoUri = data.getData();
                if (pickPhotoUri != null) {
                    uri = pickPhotoUri;
                }
            }
            if (uri != null) {
                if (FileCleaner.isFileExists(uri.getPath())) {
                    startCrop(uri);
                }
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // On a cancelled crop neither branch matches, so nothing is uploaded or logged.
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = UCrop.getOutput(data);
                uploadAvatar(resultUri);
            } else if (resultCode == UCrop.RESULT_ERROR) {
                Logger.debug(TAG, "-->图片取消裁剪");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Card, bill, security, avatar, income and invite entries need a login and send a
        // logged-out user to login or registration instead. Help, about and online service open
        // web pages without that check.
        switch (v.getId()) {
            case R.id.tv_me_login:
                goLoginOrRegister();
                // Logs the statistics event after starting the login or register screen.
                StatisticsUtils.addRecord("E00098", null);
                break;
            case R.id.me_fragment_card:
                StatisticsUtils.addRecord("E00100", null);
                if (UserContext.isLoggedIn()) {
                    ActivityNavigator.start(activity, VerifyActivity.class, 10);
                } else {
                    goLoginOrRegister();
                }
                break;
            case R.id.me_fragment_bill:
                StatisticsUtils.addRecord("E00101", null);
                if (UserContext.isLoggedIn()) {
                    ActivityNavigator.start(activity, OrderActivity.class, 7);
                } else {
                    goLoginOrRegister();
                }
                break;
            case R.id.me_fragment_help:
                Bundle helpParams = new Bundle();
                helpParams.putString("title", activity.getString(R.string.h5_help_center_title));
                helpParams.putString("url", SharedPrefs.getString("helper_center_url"));
                NavigationUtils.startActivity(activity, WebActivity.class, helpParams, false);
                break;
            case R.id.me_fragment_safe:
                StatisticsUtils.addRecord("E00103", null);
                if (UserContext.isLoggedIn()) {
                    ActivityNavigator.start(activity, SecurityActivity.class, 6);
                } else {
                    goLoginOrRegister();
                }
                break;
            case R.id.me_fragment_about:
                Bundle bundle = new Bundle();
                bundle.putString("title", getString(R.string.about_evsania_title));
                String versionName = "V" + KeyboardUtils.getVersionName(activity);
                // The version query is appended to the stored about URL. For version name 2.3.1 it
                // becomes the about URL followed by ?version=V2.3.1.
                bundle.putString("url", SharedPrefs.getString("about_url").concat("?version=").concat(versionName));
                NavigationUtils.startActivity(activity, WebActivity.class, bundle, false);
                break;
            case R.id.tv_me_activity_login_out:
                showLogoutDialog();
                break;
            case R.id.iv_me_icon:
                StatisticsUtils.addRecord("E00097", null);
                if (UserContext.isLoggedIn()) {
                    showPhotoDialog();
                } else {
                    goLoginOrRegister();
                }
                break;
            case R.id.my_income_click:
                if (UserContext.isLoggedIn()) {
                    Bundle myIn = new Bundle();
                    // The income and invite URLs pass through UrlFormatter before being handed to
                    // WebActivity. Only the income page also gets a refresh flag.
                    myIn.putString("url", UrlFormatter.format(SharedPrefs.getString("myincome_url")));
                    myIn.putString("title", activity.getString(R.string.my_in_come_lable));
                    myIn.putString("tag", "income");
                    myIn.putString("refresh", "true");
                    NavigationUtils.startActivity(activity, WebActivity.class, myIn, false);
                } else {
                    goLoginOrRegister();
                }
                break;
            case R.id.my_invite_click:
                if (UserContext.isLoggedIn()) {
                    Bundle myInvite = new Bundle();
                    myInvite.putString("url", UrlFormatter.format(SharedPrefs.getString("show_user_invite_url")));
                    myInvite.putString("title", activity.getString(R.string.my_invite_friends_lable));
                    myInvite.putString("tag", "mychest");
                    NavigationUtils.startActivity(activity, WebActivity.class, myInvite, false);
                } else {
                    goLoginOrRegister();
                }
                break;
            case R.id.me_fragment_online_service:
                Bundle onlineServiceParams = new Bundle();
                onlineServiceParams.putString("title", activity.getString(R.string.h5_help_online_service_title));
                onlineServiceParams.putString("url", SharedPrefs.getString("service_on_line_url"));
                NavigationUtils.startActivity(activity, WebActivity.class, onlineServiceParams, false);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is inflated once and kept. On later calls it is detached from its old
        // parent before being returned, since a view that still has a parent cannot be added to a
        // new container.
        if (rootView == null) {
            activity = getActivity();
            // Inflated with no parent, so the fragment's container attaches it.
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_me, null);
            // Logs the page event only on the first inflation, not each time the cached view is
            // returned.
            logEvent("P00029");
            initViews();
            initData();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the camera request with code 6 is handled here; other codes go to the superclass.
        if (requestCode == 6) {
            // An empty result array, as when the request is interrupted, leaves the camera closed
            // and asks again nowhere.
            if (grantResults.length != 0) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // A permanent denial cannot be requested again, so the user is pointed to app
                    // settings. Otherwise the permission is requested again at once, and granting
                    // it opens the camera.
                    if (PermissionHelper.isPermanentlyDenied(activity, permissions[0])) {
                        showCameraPermissionDialog();
                    } else {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.CAMERA},
                                6);
                    }
                } else {
                    openCamera();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Shows a confirm dialog whose settings button closes and drops the dialog, then opens this
     * app's settings page.
     */
    void showCameraPermissionDialog() {
        if (isAdded()) {
            if (permissionDialog == null) {
                permissionDialog = new ConfirmDialog(this.activity);
                permissionDialog.setMessage(this.activity.getString(R.string.permission_camera_dialog));
                permissionDialog.setRightButton(this.activity.getString(R.string.base_set), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        permissionDialog.dismiss();
                        permissionDialog = null;
                        Intent goToSettings = NavigationUtils.getAppSettingsIntent(activity);
                        startActivity(goToSettings);
                    }
                });
            }
            permissionDialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshLoginState();
    }
}
