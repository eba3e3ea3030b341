package com.evsania.hcreditshort.platform.base.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.evsania.hcreditshort.platform.base.manager.EventBus;
import com.evsania.hcreditshort.platform.util.ToastUtil;

/**
 * Base for every fragment. While resumed it receives the EventBus replies in handleMessage.
 */
public class BaseFragment extends Fragment {

    protected final String TAG = getClass().getSimpleName();

    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initServices();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getInstance().register(getHandler());
    }

    @Override
    public void onPause() {
        EventBus.getInstance().unregister(getHandler());
        super.onPause();
    }

    protected void initServices() {
    }

    protected void handleMessage(Message msg) {
    }

    /**
     * A main-looper Handler that hands every message to handleMessage.
     */
    public Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    BaseFragment.this.handleMessage(msg);
                    return true;
                }
            });
        }
        return handler;
    }

    /**
     * A message to this fragment only; it does not go through the EventBus.
     */
    protected void sendMessage(int what, Object obj) {
        getHandler().obtainMessage(what, obj).sendToTarget();
    }

    public void showToast(String text) {
        Activity activity = getActivity();
        if (activity != null) {
            ToastUtil.showToast(activity, text);
        }
    }

    public void showToast(int resId) {
        if (getActivity() != null) {
            showToast(getString(resId));
        }
    }

    public Activity getHostActivity() {
        return getActivity();
    }
}
