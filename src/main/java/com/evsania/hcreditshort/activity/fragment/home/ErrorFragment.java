/*
 * Shows a home-data load error with a reload button. Tapping reload starts an endless spinner and,
 * 1.5 seconds later, asks ArchiveModel to request the home status; the reply comes back through
 * handleMessage. A status reply stops the spinner and stores any non-null status in
 * AppState.homeStatus; unless that status is 14, it also sets AppState.resubmit and starts
 * MainActivity. A failure message stops the spinner and shows a server error toast.
 */
package com.evsania.hcreditshort.activity.fragment.home;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.MainActivity;
import com.evsania.hcreditshort.model.HomeStatusInfo;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.business.archive.ArchiveModel;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.NavigationUtils;

/**
 * description:首页数据加载出错
 */
public class ErrorFragment extends BaseHomeFragment implements View.OnClickListener {

    private View rootView;
    private Activity activity;
    private TextView titleText;
    private View reloadButton;
    private ImageView loadingIcon;
    private ArchiveModel homeStatusService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused; the cached view is detached from its old parent
        // before it is returned again.
        if (rootView == null) {
            activity = getActivity();
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_home_error, null);
            initViews();
        } else {
            ViewGroup mParent = (ViewGroup) rootView.getParent();
            if (mParent != null) {
                mParent.removeView(rootView);
            }
        }
        return rootView;
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        titleText = (TextView) rootView.findViewById(R.id.title);
        // 重新加载
        reloadButton = rootView.findViewById(R.id.click_to_reload);
        reloadButton.setOnClickListener(this);
        loadingIcon = (ImageView) rootView.findViewById(R.id.load_iv);
    }

    /**
     * 显示加载中的旋转动画
     */
    public void showLoading() {
        titleText.setText(R.string.base_dialog_text_loading);
        // Rotates from 360 to 0 degrees around the icon's centre, so it turns counter-clockwise,
        // one turn every 300 ms, and repeats until showLoadError clears it.
        RotateAnimation rotateAnimation = new RotateAnimation(360, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(300);
        rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
        loadingIcon.startAnimation(rotateAnimation);
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1610612767) {
            try {
                // 停止刷新控件
                showLoadError();
                // A null obj keeps the previous AppState.homeStatus, which is then read below. If
                // that is null too, the exception is caught and a server error toast is shown.
                HomeStatusInfo reloadInfo = (HomeStatusInfo) msg.obj;
                if (reloadInfo != null) {
                    AppState.homeStatus = reloadInfo;
                }
                // Status 14 stays on this page. Any other status sets resubmit and then starts
                // MainActivity.
                if (AppState.homeStatus.status != 14) {
                    // 通知首页重新刷新数据,刷新首页
                    AppState.resubmit = true;
                    NavigationUtils.startActivity(activity, MainActivity.class, null, false);
                }
            } catch (Exception e) {
                showToast(R.string.base_server_error_tip);
            }

        } else if (msg.what == 1610612777) {
            showLoadError();
            showToast(R.string.base_server_error_tip);
        }
    }

    /**
     * 显示加载错误
     */
    public void showLoadError() {
        titleText.setText(R.string.base_server_error_tip);
        loadingIcon.clearAnimation();
    }

    @Override
    protected void initServices() {
        // homeStatusService stays null until this runs, and the reload click uses it without a
        // check.
        homeStatusService = ServiceManager.getService(ArchiveModel.class);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.click_to_reload) {
            // 显示加载动画，延时后重新请求
            showLoading();
            // The request goes out 1500 ms after the tap, while the spinner is already running.
            // Each tap posts its own delayed request, so quick repeated taps send several.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    homeStatusService.requestHomeStatus(0);
                }
            }, 1500);
        }
    }
}
