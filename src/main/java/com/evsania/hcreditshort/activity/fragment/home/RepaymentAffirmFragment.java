/*
 * Confirms an overdue, unpaid installment and lets the user pay it now. It shows the loan amount
 * with total periods, the repayment card with its logo, and a one-row list of the current
 * installment. A tap on the pay area calls RepayService.repay, and handleMessage reacts to the
 * result, finishing the activity and going home on success. Changing the card runs through a
 * confirm dialog, ArchivesActivity and onActivityResult. That path rereads the card from local
 * records, patches homeStatus and calls fillData again.
 */
package com.evsania.hcreditshort.activity.fragment.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.activity.ArchivesActivity;
import com.evsania.hcreditshort.activity.WebActivity;
import com.evsania.hcreditshort.activity.adapter.OverdueAffirmAdapter;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.business.loan.RepayService;
import com.evsania.hcreditshort.dao.BankRecord;
import com.evsania.hcreditshort.dao.BankUserRrecord;
import com.evsania.hcreditshort.model.RepaymentItem;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.net.http.image.ImageLoader;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.view.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 逾期未还款确认页面
 */
public class RepaymentAffirmFragment extends BaseHomeFragment implements View.OnClickListener {

	private View rootView;
	private Activity activity;

	private TextView borrowMoneyText;//借款金额
	private TextView bankInfoText;//银行信息
	private ImageView bankIconView;
	private ListView affirmListView;
	private OverdueAffirmAdapter adapter;
	private ArrayList<RepaymentItem> repaymentItems;

	private RepayService repayService;

	@Override
	protected void initServices() {
		repayService = ServiceManager.getService(RepayService.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated, logged and filled only on the first call; later calls reuse
		// rootView.
		if (rootView == null) {
			activity = getActivity();
			rootView = activity.getLayoutInflater().inflate(R.layout.fragment_repayment_affirm, null);

			logEvent("P00021");

			initViews();

			fillData();
		} else {
			// Android will not add a view that still has a parent, so a reused root is detached
			// from its previous container first.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}

		return rootView;
	}

	private void initViews() {
		((TextView) rootView.findViewById(R.id.header_title)).setText(R.string.repayment_status_title);
		rootView.findViewById(R.id.header_back).setOnClickListener(this);
		borrowMoneyText = (TextView) rootView.findViewById(R.id.tv_borrow_money);
		bankInfoText = (TextView) rootView.findViewById(R.id.tv_bank_info);
		bankIconView = (ImageView) rootView.findViewById(R.id.iv_bank_icon);
		affirmListView = (ListView) rootView.findViewById(R.id.lv_overdue_affirm);
		adapter = new OverdueAffirmAdapter(activity);
		NavigationUtils.setupListView(affirmListView);
		affirmListView.setAdapter(adapter);
		// The whole fragment_overdue_affirm view serves as the pay-now target in onClick.
		rootView.findViewById(R.id.fragment_overdue_affirm).setOnClickListener(this);
		rootView.findViewById(R.id.tv_modify).setOnClickListener(this);
		rootView.findViewById(R.id.tv_why_fail).setOnClickListener(this);
	}

	private void fillData() {
		// A status handed over through AppState is adopted only when none is set, and the slot is
		// cleared so no later screen picks up the same one.
		if (homeStatus == null && AppState.pendingHomeStatus != null) {

			homeStatus = AppState.pendingHomeStatus;
			AppState.pendingHomeStatus = null;
		}
		if (homeStatus != null) {

			StringBuilder builder = new StringBuilder(StringUtils.formatAmount(homeStatus.repayment.applyamount));
			String repaymentAllPeriodsLable = String.format(getResources().getString(R.string.repayment_total_periods_lable), homeStatus.repayment.totalperiod);
			// The grey total-periods label is appended as HTML after the formatted amount, so both
			// show in one TextView.
			builder.append("<font color='#999999'>").append(repaymentAllPeriodsLable).append("</font>");
			borrowMoneyText.setText(Html.fromHtml(builder.toString()));

			//银行卡logo
			if (StringUtils.isNotEmpty(homeStatus.repayment.bankLogo)) {
				// The same loading drawable is passed as both the placeholder and the fallback
				// image.
				ImageLoader.getInstance().loadNetImage(
						activity,
						homeStatus.repayment.bankLogo,
						bankIconView, R.drawable.bg_img_loading_s,
						R.drawable.bg_img_loading_s);
			}
			//银行卡信息
			if (!StringUtils.isEmpty(homeStatus.repayment.bankkNumber)) {
				// The start index is the length minus four, e.g. 12 for a 16-character number, and
				// the result follows the bank name.
				String repaymentBankNo = StringUtils.substringFrom(homeStatus.repayment.bankkNumber, homeStatus.repayment.bankkNumber.length() - 4);
				String repaymentBankInfo = homeStatus.repayment.bankName.concat("（尾号").concat(repaymentBankNo).concat("）");
				bankInfoText.setText(repaymentBankInfo);
			}

			// A fresh one-item list is built on each call from the current period's fields of
			// homeStatus.repayment.
			repaymentItems = new ArrayList<RepaymentItem>();
			RepaymentItem item = new RepaymentItem();
			item.capitalAmount = homeStatus.repayment.capitalamount;
			item.feeAmount = homeStatus.repayment.feeamount;
			item.repayAmount = homeStatus.repayment.nowrepayamount;
			item.period = homeStatus.repayment.repayperiod;
			item.repayTime = homeStatus.repayment.repaytime;
			repaymentItems.add(item);

			// fillData runs again after a card change, so the adapter is cleared before the new
			// list is set and redrawn.
			adapter.clear();
			adapter.setData(repaymentItems);
			adapter.notifyDataSetChanged();
		}
	}

	private void showModifyCardDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(activity);
		dialog.setMessage(getString(R.string.drawings_modify_card_tip));
		dialog.setStyle(3);
		dialog.setOnConfirmListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				openArchives();
			}
		});
		dialog.show();
	}

	private void openArchives() {
		// Request code 1000 must match the check in onActivityResult, or a card change will not
		// refresh this screen.
		ActivityNavigator.start(activity, ArchivesActivity.class, 101, 1000);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result with isSuccess true reloads the card; cancels, other request codes and
		// a null intent leave the screen as it is.
		if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				boolean isSuccess = data.getBooleanExtra("isSuccess", false);
				if (isSuccess) {
					reloadBankCard();
				}
			}
		}
	}

	private void reloadBankCard() {
		// Reads the stored cards of the current account with bankType 1 and uses the first; an
		// empty result leaves homeStatus and the screen unchanged.
		List<BankUserRrecord> list = BankUserRrecord.find(BankUserRrecord.class, "accountId = ? and bankType = ?", UserContext.getCurrentUser().getAccountId(),
				String.valueOf(1));

		if (list != null && list.size() > 0) {
			BankUserRrecord record = list.get(0);
			homeStatus.repayment.bankName = record.bankName;
			homeStatus.repayment.bankkNumber = record.bankNumber;//银行卡号
			// The logo is looked up by bank code; an empty string makes fillData skip the image
			// load, so the previous icon stays.
			homeStatus.repayment.bankLogo = getBankIcon(record.bankCode);//logo
			homeStatus.repayment.bankBackground = record.bankBackground;//背景
			fillData();
		}
	}

	/**
	 * Scans the stored banks of type 1 and returns the icon of the first whose code matches, or an
	 * empty string when none does.
	 */
	String getBankIcon(String bankcode) {
		List<BankRecord> bankRecords = BankRecord.find(BankRecord.class, "banktype = ?", "1");
		String enterpriseIcon = "";
		for (BankRecord record : bankRecords) {
			if (record.bankcode.equals(bankcode)) {
				enterpriseIcon = record.icon;
				break;
			}
		}
		return enterpriseIcon;
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == R.id.fragment_overdue_affirm) {//立即还款
			StatisticsUtils.addRecord("E00091", null);
			showLoadingDialog(R.string.base_dialog_text_submit);
			// The request goes out with "0" and the card's bankid, and its outcome arrives later
			// in handleMessage as a 1048579 or 1048580 message.
			repayService.repay(String.valueOf(0), homeStatus.repayment.bankid);
		} else if (vid == R.id.tv_modify) {//修改银行卡
			StatisticsUtils.addRecord("E00090", null);
			showModifyCardDialog();
		} else if (vid == R.id.header_back) {//返回
			onBackPressed();
		} else if (vid == R.id.tv_why_fail) {// 为什么扣款失败
			Intent explain = new Intent(activity, WebActivity.class);
			explain.putExtra("title", activity.getString(R.string.h5_help_detail));
			// The help page URL is read from shared preferences under faq_payback_fail_url.
			explain.putExtra("url", SharedPrefs.getString("faq_payback_fail_url"));
			startActivity(explain);
		}
	}

	@Override
	protected void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == 1048579) {
			DynaCommonResult result = (DynaCommonResult) msg.obj;
			// A retcode other than 200 counts as failure: the server's message is shown and logged
			// with R00018.
			if (result.retcode != 200) {
				showToast(result.msg);
				logEvent("R00018", result.msg);
			} else {
				logEvent("R00017");
				// finish() only schedules teardown, so activity is still a valid context for
				// navigateHome on the next line.
				activity.finish();
				NavigationUtils.navigateHome(activity, 3);
			}
		} else if (msg.what == 1048580) {
			// A 1048580 message shows the generic server error and logs R00018 without a message.
			showToast(R.string.base_server_error_tip);
			logEvent("R00018");
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the host activity outright instead of returning to an earlier fragment.
		activity.finish();
	}

}
