/*
 * Shows the repayment-finished screen, logged when the view is first built. Its single link
 * records E00096 and returns home with 3. It needs no services and ignores messages.
 */
package com.evsania.hcreditshort.activity.fragment.home;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.utils.NavigationUtils;

/**
 * 还款完成
 */
public class RepaymentFinishedFragment extends BaseHomeFragment implements View.OnClickListener {

	private View rootView;
	private Activity activity;

	@Override
	protected void initServices() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built once and reused. A reused view is detached from its old parent first,
		// since Android refuses to add a view that already has one.
		if (rootView == null) {
			activity = getActivity();
			rootView = activity.getLayoutInflater().inflate(R.layout.fragment_repayment_finished, null);

			logEvent("P00027");

			initViews();
		} else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}

		return rootView;
	}

	private void initViews() {
		rootView.findViewById(R.id.tv_look_my_limit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == R.id.tv_look_my_limit) {
			StatisticsUtils.addRecord("E00096", null);
			NavigationUtils.navigateHome(activity, 3);
		}
	}

	@Override
	protected void handleMessage(Message msg) {

	}

}
