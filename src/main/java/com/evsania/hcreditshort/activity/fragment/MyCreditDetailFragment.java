/*
 * Shows the details of one card taken from the host activity's intent and lets the user change its
 * monthly repay day or unbind it through BankApi. Both actions are asynchronous: a dialog handler
 * sends the request, and handleMessage reads the reply, then updates the label or closes the page,
 * setting changed on success. finishPage uses changed and the "from" source to choose the exit.
 * With source 2, a change opens VerifyActivity. Otherwise the page returns RESULT_OK with
 * isSuccess, the flag MyBankListFragment.onActivityResult checks before reloading.
 */
package com.evsania.hcreditshort.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.VerifyActivity;
import com.evsania.hcreditshort.api.bank.data.BankInfoResult;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.business.bank.BankApi;
import com.evsania.hcreditshort.model.BankInfo;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.net.http.image.ImageLoader;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.view.ConfirmDialog;
import com.evsania.hcreditshort.view.DatePickerPopup;

/**
 * 信用卡详情
 * 
 * 
 */
public class MyCreditDetailFragment extends BasicFragment implements
		View.OnClickListener {

	private View rootView;

    // 数据源
    private int source = -1;
    // 银行信息
    private BankInfo bankInfo;
    private Activity activity;
    private RelativeLayout itemBackgroundView;
    private TextView repayDayView;
    private TextView bankNumberView;

    private ImageView bankIconView;
    private ImageView bankBackgroundView;
    private TextView bankTypeView;
    private TextView bankNameView;

    private BankApi creditService;
    /**
     * Set to true after a successful unbind or repay-day change and never reset, so one success
     * makes finishPage report a change.
     */
    private boolean changed;

    /**
     * Day picked in the popup, held until the reply so that the label shows the submitted value.
     * It is null until a day is picked.
     */
    private String newRepayDay;

    /**
     * Keeps only the last four characters, so "6222021234567890" becomes "**** **** **** 7890".
     * The number must be non-null with at least four characters, or substring throws.
     */
    private String maskCardNumber(String bankNumber) {
        return "**** **** **** " + bankNumber.substring(bankNumber.length() - 4);
    }



    private void initViews() {
        itemBackgroundView = (RelativeLayout) rootView
                .findViewById(R.id.rl_item_bg);
        rootView.findViewById(R.id.header_back).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.header_title))
                .setText(R.string.my_credit_list_title);

        bankNameView = (TextView) rootView.findViewById(R.id.tv_bank_name);
        bankNumberView = (TextView) rootView.findViewById(R.id.tv_bank_number);

        bankIconView = (ImageView) rootView.findViewById(R.id.iv_bank_icon);
        bankBackgroundView = (ImageView) rootView.findViewById(R.id.iv_bank_bg);
        bankTypeView = (TextView) rootView.findViewById(R.id.tv_bank_type);
        repayDayView = (TextView) rootView.findViewById(R.id.tv_change_date);

        rootView.findViewById(R.id.tv_change_date).setOnClickListener(this);
        rootView.findViewById(R.id.tv_relieve_bind).setOnClickListener(this);
        // Needs activity, which onCreateView assigns before calling initViews.
        fillBankInfo();

    }

    /**
     * bankInfo is set only when the host intent carries "bankinfo". Unbinding and changing the
     * repay day both read bankInfo.id, so they need that extra present. source comes from "from".
     */
    private void fillBankInfo() {
        if (activity.getIntent() != null) {
            source = activity.getIntent().getIntExtra("from", -1);
            BankInfo info = (BankInfo) activity.getIntent().getSerializableExtra("bankinfo");
            if (info != null) {
                bankInfo = info;
                // banktype 1 gets the deposit-card text and background; any other value is shown
                // as a credit card.
                if (info.banktype == 1) { // 借记卡
                    bankTypeView
                            .setText(R.string.bank_type_deposit_card);
                    itemBackgroundView.setBackgroundResource(R.mipmap.bg_item_bank);
                } else {
                    bankTypeView
                            .setText(R.string.bank_type_credit_card);
                    itemBackgroundView.setBackgroundResource(R.mipmap.bg_item_credit);
                }
                bankNumberView.setText(maskCardNumber(info.banknumber));
                // repayday is inserted as-is between the month prefix and the day suffix; a picked
                // day later replaces it in the same format.
                repayDayView.setText("每月" + info.repayday + "日");
                bankNameView.setText(info.bankname);
                if (!TextUtils.isEmpty(info.bankLogo)) {// 银行图标不为空
                    ImageLoader.getInstance().display(activity, info.bankLogo, bankIconView);
                }
                // A missing background URL hides the image view. A missing logo only leaves the
                // icon unset.
                if (TextUtils.isEmpty(info.bankBackground)) {
                    bankBackgroundView.setVisibility(View.GONE);
                } else {
                    ImageLoader.getInstance().display(activity, info.bankBackground, bankBackgroundView);
                }
            }
        }
    }

    void showUnbindDialog() {
		// The listener is attached after show(), and the unbind request goes out only on confirm.
		final ConfirmDialog dialog = new ConfirmDialog(activity);
		dialog.setMessage(getString(R.string.my_bank_credit_relieve_bind_dialog_msg));
		dialog.show();
        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //调用解绑银行卡接口
                dialog.dismiss();
                // The reply comes to handleMessage. Unlike the repay-day submit, no loading dialog
                // is shown here.
                creditService.unbindCard(bankInfo.id);
            }
        });

    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1610612749) {
        } else if (msg.what == 805306375) {
            @SuppressWarnings("all")
            DynaCommonResult res = (DynaCommonResult) msg.obj;
            // A failed unbind shows the server msg and logs R00028 with it. On success the code
            // logs R00027, marks changed and leaves at once through finishPage.
            if (res.retcode != 200) {
                showToast(res.msg);
                logEvent("R00028",res.msg);
            } else {
                logEvent("R00027");
                showToast(R.string.delete_credit_success_tip);
                changed = true;
                finishPage();
            }
        }else if (msg.what==805306376){
            // Request failure for unbind shows a generic error toast and logs the same failure
            // event without a message.
            Logger.debug(TAG, "解除信用卡绑定失败");
            showToast(R.string.base_server_error_tip);
            logEvent("R00028");
        } else if(msg.what == 805306373) {
            // The repay-day reply updates the label only on 200, and only if a day was stored. The
            // page stays open either way.
            DynaCommonResult res = (DynaCommonResult) msg.obj;
            if (res.retcode != 200) {
                showToast(res.msg);
            } else {
                if (newRepayDay != null) {
                    repayDayView.setText("每月" + newRepayDay + "日");
                }
                showToast(R.string.modify_repayday_success_tip);
                changed = true;
            }
        } else if (msg.what == 805306374) {
            Logger.debug(TAG, "修改还款日失败");
            showToast(R.string.base_server_error_tip);
        }


    }

    void showRepayDayDialog() {
        final DatePickerPopup pop = new DatePickerPopup(activity);
        pop.setOnDateSelectedListener(new DatePickerPopup.OnDateSelectedListener() {
            @Override
            public void onDateSelected(String day) {

                // Stored before the request so that the success branch can show the chosen day.
                newRepayDay = day;
                pop.dismiss();
                BankInfoResult result = new BankInfoResult();
                result.id = bankInfo.id;
                result.repayday = day;
                // operateType 3 and banktype 2 are fixed in every repay-day request; only id and
                // repayday come from the card and the picker.
                result.operateType = 3;
                result.banktype = 2;
                showLoadingDialog(R.string.base_dialog_text_submit);
                creditService.submitBankInfo(result);
            }
        });
        // Data is loaded before showing. The popup is anchored at the bottom centre of rootView.
        pop.loadData();
        pop.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    void finishPage() {
        KeyboardUtils.hideKeyboard(activity);
        // Example: opened with from=2, a successful unbind sets changed, so VerifyActivity opens
        // with 10 and this activity finishes. With any other source the result is always
        // RESULT_OK, with isSuccess false when nothing changed.
        if (source == 2) {
            if (changed) {
                ActivityNavigator.start(activity, VerifyActivity.class, 10);
                activity.finish();
            } else {
                activity.finish();
            }
        } else {
            Intent intent = new Intent();
            intent.putExtra("isSuccess", changed);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The header back button also routes here, so both exits go through the same finishPage
        // logic.
        finishPage();
    }

    @Override
    protected void initServices() {
        creditService = ServiceManager.getService(BankApi.class);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_back:
                onBackPressed();
                break;
            case R.id.tv_change_date:
              showRepayDayDialog();
                break;

            case R.id.tv_relieve_bind:
                StatisticsUtils.addRecord("E00108",null);
                showUnbindDialog();
                break;

        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // On first creation the layout is inflated and filled from the intent; later calls reuse
        // the cached view without re-reading the intent.
        if (rootView == null) {
            activity = getActivity();
            rootView = activity.getLayoutInflater().inflate(
                    R.layout.fragment_my_credit_detail, null);
            initViews();
        } else {
            // 缓存的rootView需要判断是否已经被加过parent，
            // 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
	}
}
