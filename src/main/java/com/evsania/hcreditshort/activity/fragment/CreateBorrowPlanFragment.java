/*
 * Runs a borrow-plan screen: the user types an amount, picks a 3, 6 or 12 month term, sees the
 * monthly payment and submits. The inherited homeStatus is taken once from AppState in
 * refreshBankInfo and then supplies the credit line, bank card and withdrawal rules that all
 * checks read. AmountTextWatcher keeps borrowMoney, the payment text and the next button in step
 * with the input, while tag clicks set periods. submitBorrow runs an ordered chain of checks that
 * ends in a dialog or goToSecurity. onActivityResult reloads the card after binding (request 1000)
 * or closes the screen after a successful security step (request 2000).
 */
package com.evsania.hcreditshort.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.net.AmountLimits;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.activity.ArchivesActivity;
import com.evsania.hcreditshort.activity.SecurityActivity;
import com.evsania.hcreditshort.activity.WebActivity;
import com.evsania.hcreditshort.activity.fragment.home.BaseHomeFragment;
import com.evsania.hcreditshort.dao.BankRecord;
import com.evsania.hcreditshort.dao.BankUserRrecord;
import com.evsania.hcreditshort.dao.DrawingsErrorRecord;
import com.evsania.hcreditshort.platform.util.ListUtils;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.platform.util.DateUtils;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.net.http.image.ImageLoader;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.view.ConfirmDialog;
import com.evsania.hcreditshort.view.ConfirmDialog2;

import java.util.ArrayList;
import java.util.List;

public class CreateBorrowPlanFragment extends BaseHomeFragment implements
		View.OnClickListener, View.OnFocusChangeListener {
	private View rootView;
	private Activity activity;
	private TextView useMoneyView;
	private EditText borrowMoneyInput;
	private ImageView bankIconView;
	private TextView threeMonthTag;
	private TextView sixMonthTag;
	private TextView twelveMonthTag;
	private TextView monthlyPaymentView;
	private TextView bankInfoView;
	private TextView modifyView;
	private TextView nextButton;

	/**
	 * Holds the three period tags so selectPeriodTag can mark the clicked one selected and clear
	 * the others.
	 */
	private List<TextView> tagViews;

	private String bankNumber;
	private String bankName;
	/**
	 * Last parsed amount with commas removed; written by the watcher, selectPeriodTag and
	 * submitBorrow, and read by the debounce handler and the payment-detail click.
	 */
	private double borrowMoney = 0;

	/**
	 * 0 means no term chosen yet; onClick sets it to 3, 6 or 12 before calling selectPeriodTag,
	 * because the payment calculation reads it.
	 */
	private int periods = 0;
	/**
	 * 金额输入时间
	 */
	private long lastInputTime = 0;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated once and cached; on later calls it is first detached from its old
		// parent, since a View with a parent cannot be returned again without Android throwing
		// IllegalStateException.
		if (rootView == null) {
			activity = getActivity();
			rootView = activity.getLayoutInflater().inflate(
					R.layout.fragment_create_borrow_plan, null);
			logEvent("P00016");
			// initViews must run before refreshBankInfo, which writes into the views it looks up.
			initViews();
			refreshBankInfo();
		} else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}
		return rootView;
	}

	@Override
	protected void initServices() {

	}

	private void initViews() {
		rootView.findViewById(R.id.header_back).setOnClickListener(this);
		useMoneyView = (TextView) rootView.findViewById(R.id.tv_use_money);
		borrowMoneyInput = (EditText) rootView
				.findViewById(R.id.et_borrow_money);
		borrowMoneyInput.addTextChangedListener(new AmountTextWatcher());
		// Returning true consumes the long press, so the EditText's own long-press handling never
		// runs.
		borrowMoneyInput.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		borrowMoneyInput.setOnFocusChangeListener(this);
		((TextView) rootView.findViewById(R.id.header_title))
				.setText(R.string.create_borrow_plan_title);
		bankIconView = (ImageView) rootView.findViewById(R.id.iv_bank_icon);
		threeMonthTag = (TextView) rootView.findViewById(R.id.tv_three_tag);
		threeMonthTag.setOnClickListener(this);
		sixMonthTag = (TextView) rootView.findViewById(R.id.tv_six_tag);
		sixMonthTag.setOnClickListener(this);
		twelveMonthTag = (TextView) rootView.findViewById(R.id.tv_twelve_tag);
		twelveMonthTag.setOnClickListener(this);
		monthlyPaymentView = (TextView) rootView
				.findViewById(R.id.tv_month_money);
		bankInfoView = (TextView) rootView.findViewById(R.id.tv_bank_info);
		modifyView = (TextView) rootView.findViewById(R.id.tv_modify);
		modifyView.setOnClickListener(this);
		monthlyPaymentView.setOnClickListener(this);
		nextButton = (TextView) rootView.findViewById(R.id.tv_next);
		nextButton.setOnClickListener(this);
		// Stays disabled until afterTextChanged sees an amount between AmountLimits.minAmount and
		// maxAmount.
		nextButton.setEnabled(false);

		showNoticeDialog();

		// The list must be filled before the default twelve-month click below, because
		// selectPeriodTag walks it; with an empty list no tag would be highlighted.
		tagViews = new ArrayList<TextView>();
		tagViews.add(threeMonthTag);
		tagViews.add(sixMonthTag);
		tagViews.add(twelveMonthTag);

		// 默认选中12期
		twelveMonthTag.performClick();
	}

	/**
	 * Re-reads the input rather than trusting borrowMoney, marks only the clicked tag selected,
	 * and recomputes the payment for the current periods. Example: input "12,000" after a click on
	 * the six tag gives borrowMoney 12000 and a payment of calculateMonthlyPayment(12000, 6) if
	 * 12000 lies within the limits.
	 */
	private void selectPeriodTag(View view) {
		String money = borrowMoneyInput.getText().toString().trim();
		if (StringUtils.isEmpty(money)) {
			money = "0";
		}
		// The watcher inserts thousands separators, and Double.valueOf throws
		// NumberFormatException on text such as "1,000", so commas are stripped first. Empty input
		// was turned into "0" just above.
		if (money.contains(",")) {
			money = money.replace(",", "");
			borrowMoney = Double.valueOf(money);
		} else {
			borrowMoney = Double.valueOf(money);
		}
		if (ListUtils.isNotEmpty(tagViews)) {
			for (TextView tagView : tagViews) {
				if (tagView == view) {
					// 被点击的Tag状态为已选中
					tagView.setSelected(true);
					tagView.setTextColor(getResources().getColor(R.color.white));
					// A payment is shown only for amounts inside the limits; otherwise the
					// placeholder label is shown.
					if (borrowMoney >= AmountLimits.minAmount
							&& borrowMoney <= AmountLimits.maxAmount) {
						monthlyPaymentView.setText(StringUtils
								.formatPayment(NavigationUtils.calculateMonthlyPayment(
										borrowMoney, periods)));
					} else {
						monthlyPaymentView.setText("每月等额");
					}
				} else {
					// 其它Tag状态为未选中
					tagView.setSelected(false);
					tagView.setTextColor(getResources().getColor(
							R.color.blue_btn_bg));
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_next) {
			StatisticsUtils.addRecord("E00071", null);
			submitBorrow();
		} else if (id == R.id.tv_three_tag) {
			periods = 3;
			selectPeriodTag(v);
		} else if (id == R.id.tv_six_tag) {
			periods = 6;
			selectPeriodTag(v);
		} else if (id == R.id.tv_twelve_tag) {
			periods = 12;
			selectPeriodTag(v);
		} else if (id == R.id.tv_modify) {
			StatisticsUtils.addRecord("E00070", null);
			showModifyCardDialog();
		} else if (id == R.id.tv_month_money) {
			StatisticsUtils.addRecord("E00069", null);
			// Payment details open only for an in-range amount with a term chosen. The query is
			// appended to the stored URL; borrowMoney 5000 with 12 periods adds
			// "?totalMoney=5000.0&periods=12", since String.valueOf on a double keeps ".0".
			if (borrowMoney >= AmountLimits.minAmount && borrowMoney <= AmountLimits.maxAmount) {
				// 分期详情
				if (periods != 0) {
					Bundle b = new Bundle();
					String stagingDetailsUrl = SharedPrefs
							.getString("staging_details_url");
					stagingDetailsUrl = stagingDetailsUrl.concat("?totalMoney=")
							.concat(String.valueOf(borrowMoney)).concat("&periods=").concat(String.valueOf(periods));
					b.putString("url", stagingDetailsUrl);
					b.putString("title", getString(R.string.drawings_staging_title));
					NavigationUtils.startActivity(activity, WebActivity.class, b, false);
				}
			}
		} else if (id == R.id.header_back) {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		// Hides the keyboard before finishing the host activity.
		KeyboardUtils.hideKeyboard(activity);
		activity.finish();
	}

	/**
	 * Checks run in a fixed order and stop at the first failure: empty input, below the minimum
	 * (which also clears the field), not a multiple of 100, above the credit line, no term,
	 * withdrawal not allowed today, five or more errors today. Example with a credit line of
	 * 10000: 8000 opens the continue dialog, while exactly 10000 goes straight to security.
	 */
	private void submitBorrow() {
		String money = borrowMoneyInput.getText().toString().trim();
		if (StringUtils.isEmpty(money)) {
			showToast(R.string.drawings_borrow_money_null_tip);
			borrowMoneyInput.requestFocus();
		} else {
			if (money.contains(",")) {
				money = money.replace(",", "");
				borrowMoney = Double.valueOf(money);
			} else {
				borrowMoney = Double.valueOf(money);
			}
			if (borrowMoney < AmountLimits.minAmount) {
				String errorTip = String.format(
						getString(R.string.drawings_litter_tip),
						String.valueOf((int) AmountLimits.minAmount));
				showToast(errorTip);
				borrowMoneyInput.setText("");
				borrowMoneyInput.requestFocus();
			} else {
				// Remainder on a double: 1550 % 100 is 50, so the amount is rejected.
				if (borrowMoney % 100 != 0) {
					showToast(R.string.drawings_borrow_not_right_tip);
					borrowMoneyInput.requestFocus();
				} else {
					if (borrowMoney > homeStatus.withDrawal.creditline) {
						String errorTip = String.format(
								getString(R.string.drawings_much_tip),
								String.valueOf((int) homeStatus.withDrawal.creditline));
						showToast(errorTip);
					} else {
						if (periods == 0) {
							showToast(R.string.drawings_periods_null_tip);
						} else {
							if (!homeStatus.withDrawal.isDayWithdraw) {
								showErrorDialog(homeStatus.withDrawal.content);
							} else if (getTodayErrorCount() >= 5) {
								showMaxErrorDialog();
							} else {
								if (borrowMoney < homeStatus.withDrawal.creditline) {
									showContinueDialog();
								} else {
									goToSecurity(); // 进入下一步安全验证
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Hands homeStatus to the next screen through AppState and passes card id, amount and term;
	 * 2000 is the request code onActivityResult checks.
	 */
	private void goToSecurity() {
		AppState.homeStatus = homeStatus;
		Bundle b = new Bundle();
		b.putString("bankid", homeStatus.withDrawal.bankid);
		b.putDouble("borrowMoney", borrowMoney);
		b.putInt("periods", periods);
		ActivityNavigator.start(activity,
				SecurityActivity.class, 28, 2000, b);
	}

	private void showModifyCardDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(activity);
		dialog.setMessage(getString(R.string.drawings_modify_card_tip));
		dialog.setStyle(3);
		dialog.setOnConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				goToArchives();
			}
		});
		dialog.show();
	}

	private void goToArchives() {
		// 1000 is the request code onActivityResult treats as the card-binding result.
		ActivityNavigator.start(activity,
				ArchivesActivity.class, 101, 1000);// 绑卡
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both branches act only on RESULT_OK with an isSuccess extra of true: binding reloads the
		// card, and a finished security step closes this screen.
		if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				boolean isSuccess = data.getBooleanExtra("isSuccess", false);
				if (isSuccess) {
					loadBankCard();
				}
			}
		} else if (requestCode == 2000 && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				if (data.getBooleanExtra("isSuccess", false)) {
					activity.finish();
				}
			}
		}
	}

	/**
	 * Reads the current account's local bank record with bankType "1", copies the first match into
	 * homeStatus.withDrawal and redraws; with no records nothing changes.
	 */
	private void loadBankCard() {
		List<BankUserRrecord> list = BankUserRrecord.find(
				BankUserRrecord.class, "accountId = ? and bankType = ?",
				UserContext.getCurrentUser().getAccountId(), "1");
		if (list != null && list.size() > 0) {
			BankUserRrecord r = list.get(0);
			homeStatus.withDrawal.bankName = r.bankName;
			homeStatus.withDrawal.bankkNumber = r.bankNumber;
			homeStatus.withDrawal.bankLogo = getBankIcon(r.bankCode);
			homeStatus.withDrawal.bankBackground = r.bankBackground;
			refreshBankInfo();
		}
	}

	/**
	 * Takes homeStatus from AppState only when it is not already set, and clears the AppState slot
	 * so the handoff is used once. Without it the screen shows a toast and finishes.
	 */
	private void refreshBankInfo() {
		if (homeStatus == null) {
			homeStatus = AppState.homeStatus;
			AppState.homeStatus = null;
		}
		if (homeStatus == null) {
			showToast("参数丢失"); // 参数丢失
			activity.finish();
		} else {
			bankNumber = homeStatus.withDrawal.bankkNumber;
			bankName = homeStatus.withDrawal.bankName;
			useMoneyView.setText(getString(
					R.string.create_borrow_plan_use_money_tips).concat(
					StringUtils.formatAmount(homeStatus.withDrawal.creditline)));
			borrowMoneyInput.setHint("最多可借".concat(StringUtils
					.formatHintAmount(homeStatus.withDrawal.creditline)));
			// Shows the bank name with the last four characters of the number; "1234567890" gives
			// "7890".
			if (!StringUtils.isEmpty(bankNumber)) {
				// 尾号
				String number = StringUtils.substringFrom(bankNumber,
						bankNumber.length() - 4);
				String bandInfo = bankName.concat("（尾号").concat(number)
						.concat("）");
				bankInfoView.setText(bandInfo);
			}
			if (StringUtils.isNotEmpty(homeStatus.withDrawal.bankLogo)) {
				ImageLoader.getInstance().loadNetImage(
						activity,
						homeStatus.withDrawal.bankLogo,
						bankIconView, R.drawable.bg_img_loading_s,
						R.drawable.bg_img_loading_s);
			}
		}
	}

	/**
	 * Shown when the amount is below the credit line; choosing to continue dismisses it and
	 * proceeds to goToSecurity.
	 */
	void showContinueDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(activity);
		String tips = String.format(
				getString(R.string.drawings_bank_user_tips),
				StringUtils.formatMoney(homeStatus.withDrawal.creditline),
				StringUtils.formatMoney(borrowMoney));
		dialog.setMessage(tips);
		dialog.setStyle(3);
		dialog.setRightButton("继续借款", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				goToSecurity();
			}
		});
		dialog.show();
	}

	/**
	 * Cancelable notice shown each time initViews runs; its button dismisses it.
	 */
	void showNoticeDialog() {
		final ConfirmDialog2 dialog = new ConfirmDialog2(activity);
		dialog.setMessage(getString(R.string.drawings_dialog_user_tips));
		dialog.setMessageGravity(Gravity.LEFT);
		dialog.setCancelable(true);
		dialog.setButton(getString(R.string.drawings_dialog_btn),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (SharedPrefs.getInt("cashpass_flag", 0) == 0) {
						}
					}
				});
		dialog.show();
	}

	/**
	 * Looks up today's error record for the current account, keyed by the date as yyyyMMdd;
	 * returns 0 when none exists. submitBorrow blocks at 5 or more.
	 */
	int getTodayErrorCount() {
		List<DrawingsErrorRecord> list = DrawingsErrorRecord.find(
				DrawingsErrorRecord.class,
				"accountId = ? and day = ?",
				UserContext.getCurrentUser().getAccountId(),
				String.valueOf(Integer.parseInt(DateUtils.formatNow("yyyyMMdd"))));
		if (list.size() == 0) {
			return 0;
		}
		return list.get(0).errorCount;
	}

	void showMaxErrorDialog() {
		final ConfirmDialog2 dialog = new ConfirmDialog2(activity);
		dialog.setMessage(getString(R.string.drawings_dialog_max_error_count));
		dialog.setMessageGravity(Gravity.LEFT);
		dialog.setCancelable(true);
		dialog.setButton(getString(R.string.drawings_dialog_btn),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	void showErrorDialog(String content) {
		final ConfirmDialog2 dialog = new ConfirmDialog2(activity);
		if (StringUtils.isNotEmpty(content)) {
			dialog.setMessage(content);
		} else {
			dialog.setMessage(getString(R.string.drawings_frequently_tips));
		}
		dialog.setMessageGravity(Gravity.LEFT);
		dialog.setButton(getString(R.string.drawings_dialog_btn),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	/**
	 * Scans bank records of type "1" for a matching code and returns its icon, or "" when none
	 * matches; refreshBankInfo skips image loading for an empty logo.
	 */
	String getBankIcon(String code) {
		List<BankRecord> list = BankRecord.find(BankRecord.class,
				"banktype = ?", "1");
		for (BankRecord record : list) {
			if (record.bankcode.equals(code)) {
				return record.icon;
			}
		}
		return "";
	}

	/**
	 * Each change cancels the pending 0x16 message and queues a new one 600 ms later, so the
	 * below-minimum toast appears only after typing pauses. Three keystrokes 200 ms apart give one
	 * check 600 ms after the last.
	 */
	private Handler debounceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x16:
				if (borrowMoney < AmountLimits.minAmount) {
					String errorTip = String.format(
							getString(R.string.drawings_litter_tip),
							String.valueOf((int) AmountLimits.minAmount));
					showToast(errorTip);
				}
				break;
			}
		};
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the pending check so no toast fires after the fragment is destroyed.
		debounceHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Records the entered text when the field loses focus.
		if (!hasFocus) {
			StatisticsUtils.addRecord("E00068", borrowMoneyInput.getText()
					.toString().trim());
		}
	}

	private class AmountTextWatcher implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			/**
			 * 每三位加一个逗号
			 */
			if (count != before) {
				// Regroups the bare digits in threes. For "1234567": index 1 and len 2 give "1,23"
				// then "1,234,56", and the leftover "7" makes "1,234,567". For six digits index
				// becomes 3 and len 1. setText re-enters this watcher; the count != before check
				// stops that once a pass leaves the length unchanged.
				String sub = s.toString().trim().replace(",", "");
				String ret = "";
				int len = sub.length() / 3;
				if (sub.length() >= 3) {
					int index = sub.length() % 3;
					if (index == 0) {
						index = 3;
						len = sub.length() / 3 - 1;
					}
					for (int i = 0; i < len; i++) {
						ret = ret + sub.substring(0, index) + ","
								+ sub.substring(index, 3);
						sub = sub.substring(3, sub.length());
					}
					ret = ret + sub;
					borrowMoneyInput.setText(ret);
				}
			}
			// setText moves the cursor, so it is placed back at the end.
			borrowMoneyInput.setSelection(borrowMoneyInput.getText().length());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Parses the comma-free amount, restarts the debounce, warns at once if it exceeds the
			// credit line, and enables next only inside the limits. Empty text cancels the pending
			// check and disables next.
			String money = s.toString().trim();

			if (StringUtils.isNotEmpty(money)) {
				if (money.contains(",")) {
					money = money.replace(",", "");
					borrowMoney = Double.valueOf(money);
				} else {
					borrowMoney = Double.valueOf(money);
				}

				lastInputTime = System.currentTimeMillis();
				if (lastInputTime != 0) {
					debounceHandler.removeMessages(0x16);
					debounceHandler.sendEmptyMessageDelayed(0x16, 600);
				}

				if (borrowMoney > homeStatus.withDrawal.creditline) {
					String errorTip = String.format(
							getString(R.string.drawings_much_tip),
							String.valueOf((int) homeStatus.withDrawal.creditline));
					showToast(errorTip);
				}

				if (borrowMoney >= AmountLimits.minAmount
						&& borrowMoney <= AmountLimits.maxAmount) {
					monthlyPaymentView.setText(StringUtils.formatPayment(NavigationUtils
							.calculateMonthlyPayment(borrowMoney, periods)));
					nextButton.setEnabled(true);
				} else {
					monthlyPaymentView.setText("每月等额");
					nextButton.setEnabled(false);
				}
			} else {
				debounceHandler.removeMessages(0x16);
				nextButton.setEnabled(false);
				monthlyPaymentView.setText("每月等额");
			}
		}
	};
}
