/*
 * Shows a repayment that is still being processed: an animated status icon, the card in the
 * header, an amount and a periods line. fillData reads an isOverdue flag from the fragment
 * arguments. That flag switches the labels, the periods text and the bottom note between the
 * overdue and the regular case. The icon animation starts in onResume and stops in onDestroy, and
 * the progress link opens VerifyActivity when a status is present.
 */
package com.evsania.hcreditshort.activity.fragment.home;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.VerifyActivity;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.utils.ActivityNavigator;

/**
 * 还款进行中状态
 */
public class RepaymentIngFragment extends BaseHomeFragment implements View.OnClickListener {

	private View rootView;
	private Activity activity;

	private ImageView topStatusIcon;
	private TextView topStatusText;
	private TextView periodsText;
	private TextView repayLabelText;
	private TextView accountMoneyText;
	private TextView accountPeriodsText;

	private TextView bottomText;

	private AnimationDrawable animation;

	private boolean isOverdue;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built once. A reused view is detached from its old parent first, since
		// Android refuses to add a view that already has one.
		if (rootView == null) {
			activity = getActivity();
			rootView = activity.getLayoutInflater().inflate(R.layout.fragment_repayment_ing, null);

			logEvent("P00025");

			initViews();

			fillData();
		} else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}

		return rootView;
	}

	private void initViews() {
		rootView.findViewById(R.id.tv_view_progress).setOnClickListener(this);
		topStatusIcon = (ImageView) rootView.findViewById(R.id.iv_top_status);
		topStatusText = (TextView) rootView.findViewById(R.id.tv_top_status);
		periodsText = (TextView) rootView.findViewById(R.id.tv_repayment_periods);
		repayLabelText = (TextView) rootView.findViewById(R.id.tv_repayment_repay_lable);
		accountMoneyText = (TextView) rootView.findViewById(R.id.tv_account_money);
		accountPeriodsText = (TextView) rootView.findViewById(R.id.tv_account_periods_num);

		bottomText = (TextView) rootView.findViewById(R.id.tv_repayment_bottom);

		// The icon's drawable in the layout must be an AnimationDrawable, or this cast throws.
		animation = (AnimationDrawable) topStatusIcon.getDrawable();
	}

	private void fillData() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			// With no arguments, isOverdue keeps its default of false, which selects the regular
			// branch.
			isOverdue = bundle.getBoolean("isOverdue", false);
		}
		if (homeStatus != null && homeStatus.repayment != null) {
			String bankName = homeStatus.repayment.bankName;
			String bankNumber = homeStatus.repayment.bankkNumber;
			if (StringUtils.isNotEmpty(bankName) && StringUtils.isNotEmpty(bankNumber)) {
				// The header shows the bank name plus the card's last four characters, e.g.
				// "...7890" gives "(尾号7890)". Without a name or a number the layout's text stays.
				String topText = bankName + "<font color='#f04141'>(尾号" + StringUtils.substringFrom(bankNumber, bankNumber.length() - 4) + ")</font>";
				topText = String.format(getString(R.string.repayment_status_ing_lable), topText);
				topStatusText.setText(Html.fromHtml(topText));
			}
			//账户余额
			accountMoneyText.setText(StringUtils.formatAmount(homeStatus.repayment.applyrepaymentamount));

			// The overdue case shows only the total, e.g. totalperiod 6 gives "共6期", and reveals
			// the bottom note; the regular case shows paid over total and hides that note.
			if (isOverdue) {//逾期还款进行中
				bottomText.setVisibility(View.VISIBLE);
				repayLabelText.setText(getString(R.string.repayment_account_money_lable));
				periodsText.setText(getString(R.string.drawings_progress_by_stages_lable));

				accountPeriodsText.setText("共" + homeStatus.repayment.totalperiod + "期");
			} else { //还款进行中
				String repaymentPeriods = String.format(activity.getString(R.string.repayment_periods_ratio_lable), homeStatus.repayment.repayperiod, homeStatus.repayment.totalperiod);
				accountPeriodsText.setText(repaymentPeriods);

				repayLabelText.setText(getString(R.string.repayment_the_current_repay_money_lable));
				periodsText.setText(getString(R.string.repayment_by_stages_lable));
				bottomText.setVisibility(View.GONE);
			}
		} else {
			// Without a status or repayment, the header gets fixed placeholder text and the amount
			// shows zero as formatted by formatAmount.
			String topText = String.format(getString(R.string.repayment_status_ing_lable), "null" + "<font color='#f04141'>(尾号null)</font>");
			topStatusText.setText(Html.fromHtml(topText));

			accountMoneyText.setText(StringUtils.formatAmount(0.0));
		}
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == R.id.tv_view_progress) {//查看进度
			// The progress link does nothing until a status with repayment data exists.
			if (homeStatus != null && homeStatus.repayment != null) {
				Bundle bundle = new Bundle();
				bundle.putString("repaymentID", homeStatus.repayment.repaymentID);
				bundle.putInt("homeStatus", homeStatus.status);

				ActivityNavigator.start(activity, VerifyActivity.class, 22, bundle);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// animation is null when the icon has no drawable, so starting here and stopping in
		// onDestroy are both guarded.
		if (animation != null) {
			animation.start();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (animation != null) {
			animation.stop();
		}
	}
}
