/*
 * Shows a fixed screen with a rolling view, an advertisement view and a progress link.
 * onCreateView inflates the layout once and looks up the custom views. onResume starts the rolling
 * and resumes the ad, and onDestroy releases the ad.
 */
package com.evsania.hcreditshort.activity.fragment.home;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.VerifyActivity;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.view.AdvertisementRelativeLayout;
import com.evsania.hcreditshort.view.RollingRelativeLayout;

public class QuestionTimeoutFragment extends BaseHomeFragment implements View.OnClickListener{

    private Activity activity;
    private View mRootView;
    private RollingRelativeLayout rollingView;
    private AdvertisementRelativeLayout adView;

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
    }

    @Override
    protected void initServices() {

    }

    private void bindClickListeners() {
        mRootView.findViewById(R.id.tv_view_progress).setOnClickListener(this);
    }

    private void initCustomViews(){
        rollingView=(RollingRelativeLayout)mRootView.findViewById(R.id.rolling_view);
        adView=(AdvertisementRelativeLayout)mRootView.findViewById(R.id.ad_rl_view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null) {
            activity = getActivity();
            mRootView = activity.getLayoutInflater().inflate(R.layout.fragment_question_timeout, null);
            bindClickListeners();
            initCustomViews();
        }else{
            // A kept root is detached from its previous parent before being returned again.
            ViewGroup parent =(ViewGroup)mRootView.getParent();
            if(parent!=null){
                parent.removeView(mRootView);
            }
        }
        return mRootView;
    }



    @Override
    public void onDestroy() {
        // adView is set only in onCreateView, so this check covers a fragment destroyed before its
        // view was made.
        if (adView != null) {
            adView.release();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both views are looked up in onCreateView, which runs before onResume, so they are set by
        // the time this line runs.
        rollingView.startRolling();
        adView.resume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_view_progress:
                Bundle params = new Bundle();
                // Unlike the other progress links, this one passes VerifyActivity a title and type
                // 1 rather than a repayment id.
                params.putString("title",getString(R.string.progress_borrow_detail_title));
                params.putInt("type",1);
                ActivityNavigator.start(activity, VerifyActivity.class, 22,params);
                break;
        }
    }
}
