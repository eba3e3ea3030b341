/*
 * Shows an overdue loan's outstanding amount, fees and repayment card, lets the user enter an
 * amount, and sends that amount to RepayService. onCreateView inflates the layout once, then
 * initViews finds the views and wires the listeners. After that, bindRepayInfo fills the views
 * from the inherited homeStatus, or from AppState.pendingHomeStatus, which OverdueFragment sets
 * before it leaves. The repay button runs submitRepay, which checks the amount and calls
 * repayService.repay; handleMessage then turns a DynaCommonResult into either going home or a
 * toast. Changing the card goes through a dialog to ArchivesActivity, and that screen's result
 * reloads the first stored card and rebinds the views.
 */
package com.evsania.hcreditshort.activity.fragment.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.ArchivesActivity;
import com.evsania.hcreditshort.activity.WebActivity;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.business.loan.RepayService;
import com.evsania.hcreditshort.dao.BankRecord;
import com.evsania.hcreditshort.dao.BankUserRrecord;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.net.http.image.ImageLoader;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.view.ConfirmDialog;

import java.util.List;

/**
 * 逾期还款确认
 */
public class OverdueAffirmFragment extends BaseHomeFragment implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Host activity, taken once in onCreateView and used for dialogs, navigation, image loading
     * and finishing.
     */
    private Activity activity;
    /**
     * Root inflated on the first onCreateView and kept, so later calls return the same views
     * rather than building new ones.
     */
    private View mRootView;

    private EditText amountET;
    private TextView notpayTV;
    private TextView bankInfoTV;
    private TextView commissionTV;//还款手续费    nowhandfeeamount
    private TextView fineTV;//滞纳金     nowlatefeeamount
    private TextView periodsTV;//含本期应还款金额    nowcapitalamount
    private ImageView bankIconImg;
    private TextView warnTV;

    /**
     * Obtained in initServices from ServiceManager; submitRepay calls it only after every amount
     * check passes.
     */
    private RepayService repayService;
    /**
     * Amount parsed from the input in submitRepay. An empty field or a lone "." gives 0.
     */
    private double repayAmount = 0;
    /**
     * Lower bound for one repayment, enforced only when the outstanding amount is at least this
     * much; the toast shows it cast to int, so 50 prints as 50.
     */
    private double minAmount = 50;
    /**
     * Must run before bindRepayInfo, which writes into the views found here. The text watcher is
     * attached before the field is prefilled, so the prefilled amount also passes through the
     * two-decimal trim.
     */
    private void initViews() {
        TextView tvTitle = (TextView) mRootView.findViewById(R.id.header_title);
        tvTitle.setText(R.string.overdue_repay_affirm_title);

        mRootView.findViewById(R.id.header_back).setOnClickListener(this);
        amountET = (EditText) mRootView.findViewById(R.id.tv_ovder_repay_money);
        notpayTV = (TextView) mRootView.findViewById(R.id.tv_overdue_not_pay);
        amountET.setOnFocusChangeListener(this);
        bankInfoTV = (TextView) mRootView.findViewById(R.id.tv_bank_info);
        bankIconImg = (ImageView) mRootView.findViewById(R.id.iv_bank_icon);
        fineTV= (TextView) mRootView.findViewById(R.id.tv_overdue_fine_money);
        commissionTV = (TextView) mRootView.findViewById(R.id.tv_overdue_commission_money);
        periodsTV = (TextView) mRootView.findViewById(R.id.tv_overdue_periods_money);
        warnTV = (TextView)mRootView.findViewById(R.id.tv_overdue_warn);

        mRootView.findViewById(R.id.tv_repayment).setOnClickListener(this);
        mRootView.findViewById(R.id.tv_modify).setOnClickListener(this);
        AmountTextWatcher textWatcher = new AmountTextWatcher();
        amountET.addTextChangedListener(textWatcher);
        mRootView.findViewById(R.id.tv_why_fail).setOnClickListener(this);
    }

    private void bindRepayInfo() {
        // Takes the home status stashed by OverdueFragment when this fragment has none, and clears
        // the stash so it is used only once.
        if (homeStatus == null && AppState.pendingHomeStatus != null) {
            homeStatus = AppState.pendingHomeStatus;
            AppState.pendingHomeStatus = null;
        }

        if (homeStatus != null) {

            // diffcount becomes a positive day count, with 0 shown as 1: -5 gives 5, and 0 gives
            // 1.
            int dateSpan = homeStatus.repayment.diffcount;
            if(dateSpan<0){
                dateSpan=-dateSpan;
            }
            if(dateSpan==0){
                dateSpan=1;
            }
            String lable = getString(R.string.overdue_repay_affirm_day_layble);
            // The day label is wrapped in a red font tag and put before the outstanding-amount
            // text; Html.fromHtml renders the tag.
            String htmlLable = "<font color='#f04141'>" + String.format(lable, String.valueOf(dateSpan)) + "</font>";
            String notPayLable = getString(R.string.overdue_repay_affirm_not_pay_lable);
            String shouldMoney = StringUtils.formatMoney(homeStatus.repayment.surplusAmount);
            String notPay = String.format(notPayLable, shouldMoney);
            notpayTV.setText(Html.fromHtml(htmlLable + notPay));

            // Prefills the field with the full outstanding amount, so tapping repay straight away
            // submits everything owed.
            amountET.setText(StringUtils.formatAmount(homeStatus.repayment.surplusAmount));



            // The logo is loaded only when a URL is present; otherwise the image view keeps
            // whatever it already showed.
            if (StringUtils.isNotEmpty(homeStatus.repayment.bankLogo)) {
                ImageLoader.getInstance().loadNetImage(activity, homeStatus.repayment.bankLogo, bankIconImg, R.drawable.bg_img_loading_s, R.drawable.bg_img_loading_s);
            }

            if (!StringUtils.isEmpty(homeStatus.repayment.bankkNumber)) {
                // substringFrom gets length-4 as its index, and its result is shown after 尾号 inside
                // full-width parentheses.
                String tailNumber = StringUtils.substringFrom(homeStatus.repayment.bankkNumber, homeStatus.repayment.bankkNumber.length() - 4);
                String bankinfo = homeStatus.repayment.bankName.concat("\uFF08尾号").concat(tailNumber).concat("\uFF09");
                bankInfoTV.setText(bankinfo);
            }
            fineTV.setText(StringUtils.formatMoney(homeStatus.repayment.nowlatefeeamount));
            commissionTV.setText(StringUtils.formatMoney(homeStatus.repayment.nowhandfeeamount));
            periodsTV.setText(StringUtils.formatMoney(homeStatus.repayment.nowcapitalamount));



            String timeout_lable = getString(R.string.overdue_user_overdue_tips_bottom);
            String replaceByday = "";
            // The bottom warning uses one of two red phrases split at 90 days: 89 takes the first
            // string, and 90 or more takes the second.
            if (dateSpan<90) {
                String replaceStr = getString(R.string.overdue_user_overdue_replace_str);
                replaceByday = String.format(timeout_lable, "<font color='#f04141'>" + replaceStr + "</font>");
            }else{
                String replaceStr1 = getString(R.string.overdue_user_overdue_replace_str1);
                replaceByday = String.format(timeout_lable, "<font color='#f04141'>" + replaceStr1 + "</font>");
            }
            warnTV.setText(Html.fromHtml(replaceByday));
        }
    }


    private void showModifyCardDialog() {
        // Only the confirm button is wired here; it dismisses the dialog and then opens
        // ArchivesActivity.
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
        // onActivityResult acts only on request code 1000, the same number passed here as the last
        // argument.
        ActivityNavigator.start(activity, ArchivesActivity.class, 101, 1000);
    }

    /**
     * The minimum check runs first, then a check for 0, then the upper bound, and the request is
     * sent only when all pass. With minAmount 50, an outstanding 300 rejects 30 and 350 but
     * accepts 120. An outstanding 30 accepts 20, because the minimum is skipped, but never 0.
     */
    private void submitRepay(){
        // repayAmount is reset before parsing, so an empty field or a lone dot never reuses the
        // value from an earlier tap.
        String amountStr = amountET.getText().toString().trim();
        repayAmount = 0;
        if (StringUtils.isNotEmpty(amountStr) && !".".equals(amountStr)) {
            repayAmount =Double.valueOf(amountStr);
        }
        if(homeStatus.repayment.surplusAmount>=minAmount&&repayAmount<minAmount){
            String theMinAmount =String.valueOf((int) minAmount);
            String minmoneyLable = getString(R.string.overdue_repay_affirm_et_litter);
            String minmoneyAmount = String.format(minmoneyLable, theMinAmount);
            showToast(minmoneyAmount);

        }else if (repayAmount <= 0) {
            showToast(R.string.lay_hint_repay_amount);
        }else if (repayAmount > homeStatus.repayment.surplusAmount) {
            String shouldMoneyLable = getString(R.string.overdue_repay_affirm_et_much);
            String shouldMoney = StringUtils.formatMoney(homeStatus.repayment.surplusAmount);
            String shouldMoneyAmount = String.format(shouldMoneyLable, shouldMoney);
            showToast(shouldMoneyAmount);
            amountET.requestFocus();
        } else {
            showLoadingDialog(R.string.base_dialog_text_submit);
            // The amount is sent as String.valueOf of a double, so 120 goes out as 120.0, together
            // with the bank id held in homeStatus.
            repayService.repay(String.valueOf(repayAmount), homeStatus.repayment.bankid);
        }
    }

    @Override
    protected void initServices() {
        // repayService stays null until this runs, and submitRepay depends on it.
        repayService = ServiceManager.getService(RepayService.class);
    }

    /**
     * Copies the first locally stored card for the current account into homeStatus.repayment,
     * then rebinds. With no stored card nothing changes.
     */
    private void reloadBankCard() {
        // Cards are read from the local BankUserRrecord table, filtered by the current account id.
        List<BankUserRrecord> bankList = BankUserRrecord.find(BankUserRrecord.class, "accountId = ?", UserContext.getCurrentUser().getAccountId());
        if (bankList != null && bankList.size() > 0) {
            BankUserRrecord record = bankList.get(0);
            homeStatus.repayment.bankName = record.bankName;
            homeStatus.repayment.bankkNumber = record.bankNumber;
            // The stored row has a bank code, not a logo, so the logo is looked up through
            // getBankIcon; an empty result makes bindRepayInfo skip the image load.
            homeStatus.repayment.bankLogo = getBankIcon(record.bankCode);
            homeStatus.repayment.bankBackground = record.bankBackground;

            bindRepayInfo();
        }
    }

    @Override
    protected void handleMessage(Message message) {
        super.handleMessage(message);
        switch (message.what) {
            case 1048579: {
                DynaCommonResult result = (DynaCommonResult) message.obj;
                // A retcode of 200 closes this screen and opens home with 3; any other retcode
                // shows the result's msg as a toast.
                if (result.retcode == 200) {
                    activity.finish();
                    NavigationUtils.navigateHome(activity, 3);
                } else {
                    showToast(result.msg);
                }
            }
            break;
            case 1048580: {
                // This code only shows a generic server error toast; every other code does nothing
                // here beyond the base handler.
                showToast(R.string.base_server_error_tip);
            }
            break;

        }
    }

    /**
     * 根据银行编码获取对应的银行icon
     */
    String getBankIcon(String bankCode) {
        // Only rows with banktype 1 are searched; the first row whose bankcode equals bankCode
        // wins, and no match returns an empty string.
        List<BankRecord> banks = BankRecord.find(BankRecord.class, "banktype = ?", "1");
        for (BankRecord record : banks) {
            if (record.bankcode.equals(bankCode)) {
                return record.icon;
            }
        }
        return "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The card is reloaded only when the result for request 1000 is OK and its intent sets
        // isSuccess to true; a missing extra counts as false.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK && data != null) {
            if (data.getBooleanExtra("isSuccess", false)) {
                reloadBankCard();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating, the page log and binding happen only on first creation.
        if (mRootView == null) {
            activity = getActivity();
            mRootView = activity.getLayoutInflater().inflate(R.layout.fragment_overdue_affirm, null);
            logEvent("P00023");
            initViews();
            bindRepayInfo();
        } else {
            // A kept root may still be attached to its old container, and it is removed first
            // because a view can have only one parent.
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeView(mRootView);
            }
        }
        return mRootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_repayment:
                StatisticsUtils.addRecord("E00095", null);
                submitRepay();
                break;
            case R.id.header_back:
                onBackPressed();
                break;
            case R.id.tv_modify:
                StatisticsUtils.addRecord("E00094", null);
                showModifyCardDialog();
                break;
            case R.id.tv_why_fail:
                Intent intent = new Intent(activity, WebActivity.class);
                // The help page URL is read from SharedPrefs under faq_payback_fail_url.
                intent.putExtra("title",activity.getString(R.string.h5_help_detail));
                intent.putExtra("url", SharedPrefs.getString("faq_payback_fail_url"));
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The entered amount is recorded each time the field loses focus.
        if (!hasFocus) {
            StatisticsUtils.addRecord("E00093", amountET.getText().toString().trim());
        }
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden before the host activity finishes.
        KeyboardUtils.hideKeyboard(activity);
        activity.finish();
    }

    /**
     * 小数点控制
     */
    private class AmountTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String temp = s.toString().trim();
            // 小数点后最多保留两位
            int posDot = temp.indexOf(".");
            // posDot greater than 0 means the dot follows at least one character, so a leading dot
            // is not trimmed. With 12.345 the dot is at 2 and three digits follow, so delete(5, 6)
            // leaves 12.34. Editing s calls this watcher again, so a longer tail loses one digit
            // per pass until two remain.
            if (posDot > 0) {
                if (temp.length() - posDot - 1 > 2) {
                    s.delete(posDot + 3, posDot + 4);
                }
            }
        }

    }

}
