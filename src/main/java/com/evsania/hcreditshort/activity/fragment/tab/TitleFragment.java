/*
 * Shared header bar that shows either a text title or a logo, plus a message button on the right
 * with a red dot for unread messages. The host activity must implement TitleCallback, checked in
 * onAttach, and is called when the message button is tapped. The login state and message count
 * from UserContext decide whether the button and the dot show: refreshRightButton sets both, and
 * updateRedDot, run on each resume, only updates the dot. A tap on the step text opens an income
 * web page when the user is logged in, and the login screen when not.
 */
package com.evsania.hcreditshort.activity.fragment.tab;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.activity.LoginActivity;
import com.evsania.hcreditshort.activity.WebActivity;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.utils.UrlFormatter;

/**
 * @description 共用的标题
 */
public class TitleFragment extends Fragment implements View.OnClickListener {

    private final static String TAG = TitleFragment.class.getSimpleName();

    /**
     * 接口
     */
    public interface TitleCallback {
        void onTitleRightClick();
    }

    private TitleCallback callback;
    private View rootView;
    private Activity activity;

    // 资源id
    private TextView titleView;
    private ImageView logoView;
    private ImageView rightView;
    private ImageView msgRedDot;
    private TextView rightStepText;
    // 保存当前标题的模式: 文本的, 还是带logo的
    private int titleMode = 2; //默认是文本模式

    private void notifyRightClick() {
        callback.onTitleRightClick();
    }


    /**
     * 这里是负责更新（收消息后）的小红点是否显示
     */
    private void updateRedDot() {
        if (UserContext.isLoggedIn() && rightView != null && rightView.getVisibility() == View.VISIBLE) {
            if (UserContext.getCurrentUser().getMessagecount() > 0) {
                msgRedDot.setVisibility(View.VISIBLE);
            } else {
                msgRedDot.setVisibility(View.GONE);
            }
        }
    }


    void initViews() {
        // 1.拿出资源id并赋值
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        logoView = (ImageView) rootView.findViewById(R.id.iv_title_logo);
        rightView = (ImageView) rootView.findViewById(R.id.tv_title_right);
        //右上角是否显示消息
        rightView.setOnClickListener(this);
        // Hidden until refreshRightButton finds a logged-in user. INVISIBLE keeps the button's
        // space in the layout, unlike GONE.
        rightView.setVisibility(View.INVISIBLE);
        msgRedDot = (ImageView) rootView.findViewById(R.id.iv_msg_red_dot);
        msgRedDot.setVisibility(View.GONE);
        rightStepText = (TextView) rootView.findViewById(R.id.header_right_step);
        rightStepText.setOnClickListener(this);
        // Applies the default mode with the home title string; the third argument is not read.
        setTitleMode(titleMode, activity.getString(R.string.home_title_new), 0);
    }


    /**
     * @param mode  传入Title显示模式,1为Logo模式
     * @param title 标题的文字
     */
    public void setTitleMode(int mode, String title, int rightStep) {
        // The title string is used only in mode 2. Any mode other than 1 or 2 leaves the title
        // text and the logo as they were.
        switch (mode) {
            case 1: // 1 为图片模式, 显示logo
                titleView.setVisibility(View.GONE);
                logoView.setVisibility(View.VISIBLE);
                break;
            case 2: // 模式2为文本模式
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
                logoView.setVisibility(View.GONE);
                break;
        }
        // The step text is hidden whatever the mode, and rightStep is not read.
        rightStepText.setVisibility(View.GONE);

    }


    /**
     * Unlike updateRedDot, this also sets the button's visibility from the login state. When
     * logged out, it hides both the button and the dot. Example: a logged-in user with a message
     * count of 3 sees the button and the dot; with a count of 0, only the button.
     */
    public void refreshRightButton() {
        if (UserContext.isLoggedIn()) {
            rightView.setVisibility(View.VISIBLE);
            if (UserContext.getCurrentUser().getMessagecount() > 0) {
                msgRedDot.setVisibility(View.VISIBLE);
            } else {
                msgRedDot.setVisibility(View.GONE);
            }
        } else {
            rightView.setVisibility(View.INVISIBLE);
            msgRedDot.setVisibility(View.GONE);
        }
    }

    public void hideRightButton() {
        rightView.setVisibility(View.INVISIBLE);
        msgRedDot.setVisibility(View.GONE);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to an activity that lacks the callback interface throws, so notifyRightClick
        // can rely on the callback while attached.
        if (!(activity instanceof TitleCallback)) {
            throw new IllegalThreadStateException("Activity 必须实现该Fragment的TitleCallback接口!");
        }
        callback = (TitleCallback) activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_right:
                notifyRightClick();
                break;
            case R.id.header_right_step:
                // The income page opens in WebActivity with its URL read from the myincome_url key
                // and formatted. The tag, refresh and title extras go to that activity in the same
                // Bundle.
                if (UserContext.isLoggedIn()) {
                    Bundle params = new Bundle();
                    params.putString("url", UrlFormatter.format(SharedPrefs.getString("myincome_url")));
                    params.putString("tag", "income");
                    params.putString("refresh", "true");
                    params.putString("title", activity.getString(R.string.my_in_come_lable));
                    NavigationUtils.startActivity(activity, WebActivity.class, params, false);
                } else {
                    NavigationUtils.startActivity(activity, LoginActivity.class, null, false);
                }
                break;
            default:
                break;
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once, then reused: on later calls it is detached from its old
        // parent before being returned.
        if (rootView == null) {
            this.activity = getActivity();
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_title, null);
            initViews();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the detached activity; onAttach sets it
        // again.
        this.callback = null;
    }


    @Override
    public void onResume() {
        super.onResume();
        updateRedDot();
    }

}
