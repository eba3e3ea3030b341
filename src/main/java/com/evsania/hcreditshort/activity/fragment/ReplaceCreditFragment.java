/*
 * Runs the screen that borrows money into one of the user's credit cards. The bank-card list loads
 * on creation. The user then picks a card and a purpose, requests an SMS code and submits.
 * Submission checks the SMS code with the server, then asks for a six-character trade code in a
 * dialog, then sends the apply request. Each server reply comes back through handleMessage, keyed
 * by msg.what, and drives the next step or an error dialog. A per-day error count stored locally
 * can block both the SMS request and the submit. An SMS countdown kept in CountDownManager under a
 * fixed key stays on the code button across resumes.
 */
package com.evsania.hcreditshort.activity.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.SecurityActivity;
import com.evsania.hcreditshort.activity.fragment.home.BaseHomeFragment;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.dao.CashPurposeRecord;
import com.evsania.hcreditshort.dao.DrawingsErrorRecord;
import com.evsania.hcreditshort.helper.PermissionHelper;
import com.evsania.hcreditshort.business.account.AccountService;
import com.evsania.hcreditshort.business.archive.ArchiveModel;
import com.evsania.hcreditshort.business.loan.RepayService;
import com.evsania.hcreditshort.model.BankInfo;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.net.http.image.ImageLoader;
import com.evsania.hcreditshort.platform.util.DateUtils;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;
import com.evsania.hcreditshort.platform.util.ListUtils;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.platform.net.http.ApiClient;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.CountDownManager;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.utils.ParseUtils;
import com.evsania.hcreditshort.utils.SmsCodeTimer;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.view.BankSelectDialog;
import com.evsania.hcreditshort.view.CodeInputDialog;
import com.evsania.hcreditshort.view.ConfirmDialog;
import com.evsania.hcreditshort.view.ConfirmDialog2;
import com.evsania.hcreditshort.view.PurposePopup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 还信用卡
 */

public class ReplaceCreditFragment extends BaseHomeFragment implements View.OnClickListener {

    private Activity activity;
    private View rootView;
    /**
     * Read from the launching intent as a double and cast to int, so a fraction is dropped (1999.9
     * becomes 1999). Shown in the code dialog and sent with the apply request.
     */
    private int borrowMoney; //借款金额
    /**
     * Read from the launching intent; sent to applyDrawings as the last argument, separate from
     * selectedBank.id.
     */
    private String bankId;  //信用卡id
    private ArrayList<CashPurposeRecord> cashPurposes; //借款用途
    /**
     * The value half of the purpose chosen in PurposePopup; useMoneyView shows the text half. It
     * stays null until a purpose is picked.
     */
    private String selectedPurpose; //选中的借款用途
    private ArchiveModel archiveModel;
    private AccountService accountService;
    private RepayService repayService;
    private int periods; //期数
    /**
     * Created in initViews and refilled in place by showBankList. BankSelectDialog receives this
     * same list object when it is first built.
     */
    private ArrayList<BankInfo> bankInfos;
    private ImageView bankIconView;
    private TextView bankInfoView;
    private TextView useMoneyView;
    private EditText mobileCodeInput;
    private TextView getCodeView;
    private PurposePopup purposePopup;
    private BankSelectDialog bankSelectDialog;
    private CodeInputDialog codeInputDialog;
    private ConfirmDialog drawingsPasswordDialog;
    /**
     * Card number of the current card. Submit and SMS request both refuse to go on while this is
     * empty.
     */
    private String selectedBankNumber;

    /**
     * Countdown bound to getCodeView. It is replaced after each successful SMS send and re-fetched
     * in onResume.
     */
    private SmsCodeTimer smsCodeTimer;
    private BankInfo selectedBank;

    private BankInfo defaultBank;
    /**
     * Set true only by a successful bank-list reply and false on failure or no network. Taps on
     * the card label and the add button use it to decide whether to reload first.
     */
    private boolean bankListLoaded = false;

    /**
     * Makes bankInfo the current card and updates the label. A null argument changes nothing.
     */
    private void showSelectedBank(BankInfo bankInfo) {
        if (bankInfo != null){
            selectedBank = bankInfo;
            selectedBankNumber = bankInfo.banknumber;
            // setCompoundDrawables uses the drawable's own bounds, so they are set here; without
            // them the arrow would not show.
            Drawable drawable = getResources().getDrawable(R.mipmap.ic_arrow_down);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            bankInfoView.setCompoundDrawables(null, null, drawable, null);
            bankInfoView.setText(formatBankLabel(bankInfo));
            bankInfoView.setTextColor(activity.getResources().getColor(R.color.black_general_title));
            // With an empty logo URL the icon view keeps whatever image it had before.
            if (StringUtils.isNotEmpty(bankInfo.bankLogo)) {
                ImageLoader.getInstance().loadNetImage(activity, bankInfo.bankLogo, bankIconView, R.drawable.bg_img_loading_s, R.drawable.bg_img_loading_s);
            }
        }
    }

    /**
     * The parsed map holds lists under keys 1 and 2. The first entry of list 1 goes to
     * defaultBank. List 2 fills bankInfos, and its first card becomes the selection.
     */
    private void showBankList(Map<Integer, ArrayList<BankInfo>> allLists) {
        if (allLists != null) {
            ArrayList<BankInfo> bankLists = allLists.get(1);
            if (ListUtils.isNotEmpty(bankLists)) {
                defaultBank = bankLists.get(0);
            }
            ArrayList<BankInfo> personalList = allLists.get(2);
            // With no cards in list 2, the "not added" label and the hidden icon return. The
            // earlier selection fields are not cleared here.
            if (ListUtils.isEmpty(personalList)) {
                bankInfoView.setText(getString(R.string.replace_credit_not_add));
                bankIconView.setVisibility(View.INVISIBLE);
            }else {
                bankIconView.setVisibility(View.VISIBLE);
                bankInfos.clear();
                bankInfos.addAll(personalList);
                showSelectedBank(bankInfos.get(0));
            }
        }
    }

    /**
     * Builds the bank name plus the last four digits in full-width brackets. A number ending in
     * 1234 gives name + "（尾号1234）". An empty number gives "".
     */
    private String formatBankLabel(BankInfo bankInfo) {
        String result = "";
        if (!StringUtils.isEmpty(bankInfo.banknumber)) {
            String tail = StringUtils.substringFrom(
                    bankInfo.banknumber, bankInfo.banknumber.length() - 4);
            result = bankInfo.bankname.concat("（尾号")
                    .concat(tail).concat("）");
        }
        return result;
    }

    /**
     * Navigates home first, then hands RESULT_OK with the isSuccess extra to the caller before
     * closing the host activity.
     */
    private void finishWithResult(boolean isSuccess) {
        NavigationUtils.navigateHome(activity, 3);
        Intent intent = new Intent();
        intent.putExtra("isSuccess", isSuccess);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    /**
     * Binds the views and click handlers and creates bankInfos. It must run before anything calls
     * showBankList or the pickers.
     */
    private void initViews() {
        rootView.findViewById(R.id.header_back).setOnClickListener(this);
        rootView.findViewById(R.id.tv_add_credit_bank).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.header_title)).setText(R.string.replace_credit_title);
        bankIconView = (ImageView) rootView.findViewById(R.id.iv_bank_icon);
        bankInfoView = (TextView) rootView.findViewById(R.id.tv_bank_info);
        bankInfoView.setOnClickListener(this);
        useMoneyView = (TextView) rootView.findViewById(R.id.tv_use_money);
        useMoneyView.setOnClickListener(this);
        mobileCodeInput = (EditText) rootView.findViewById(R.id.et_mobile_code);
        getCodeView = (TextView) rootView.findViewById(R.id.tv_get_mobile_code);
        getCodeView.setOnClickListener(this);
        rootView.findViewById(R.id.tv_fast_borrow).setOnClickListener(this);
        bankInfos = new ArrayList<>();

        mobileCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The hint view sits over the code field and is shown only while the field is
                // empty.
                if (TextUtils.isEmpty(s)) {
                    rootView.findViewById(R.id.tv_mobile_code_hint).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.tv_mobile_code_hint).setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Starting state until the bank list arrives: "not added" text and no icon.
        bankInfoView.setText(getString(R.string.replace_credit_not_add));
        bankIconView.setVisibility(View.INVISIBLE);
    }

    /**
     * Takes homeStatus from AppState when the base-class field is empty, then clears the static so
     * it is used only once. If neither has it, the screen toasts and finishes.
     */
    private void initData() {
        if (homeStatus == null) {
            homeStatus = AppState.homeStatus;
            AppState.homeStatus = null;
        }
        if (homeStatus == null) {
            showToast("参数丢失");
            activity.finish();
        } else {
            if (activity.getIntent() != null) {
                // Missing extras fall back to 0, 0 and null.
                borrowMoney = (int) activity.getIntent().getDoubleExtra("borrowMoney", 0);
                periods = activity.getIntent().getIntExtra("periods", 0);
                bankId = activity.getIntent().getStringExtra("bankid");
            }
            cashPurposes = new ArrayList<>();
            // Purpose options come from the locally stored CashPurposeRecord table. A null or
            // empty result leaves the popup with no options.
            List<CashPurposeRecord> recordList = CashPurposeRecord.listAll(CashPurposeRecord.class);
            if (recordList != null && recordList.size() > 0) {
                for (CashPurposeRecord record : recordList) {
                    cashPurposes.add(record);
                }
            }
        }
    }

    /**
     * Builds the popup once and reuses it. Each opening preselects the current value.
     */
    private void showPurposePicker() {
        if (purposePopup == null) {
            purposePopup = new PurposePopup(activity, cashPurposes);
            purposePopup.setOnPurposeSelectedListener(new PurposePopup.OnPurposeSelectedListener() {

                @Override
                public void onPurposeSelected(String value, String text) {
                    selectedPurpose = value;
                    useMoneyView.setText(text);
                    useMoneyView.setTextColor(getResources().getColor(R.color.black_general_title));
                }
            });
        }
        purposePopup.setSelectedPurpose(selectedPurpose);
        purposePopup.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Builds the card dialog once. Later openings preselect the current card number.
     */
    private void showBankPicker() {
        if (bankSelectDialog == null) {
            bankSelectDialog = new BankSelectDialog(activity, bankInfos);
            bankSelectDialog.setOnBankSelectedListener(new BankSelectDialog.OnBankSelectedListener() {
                @Override
                public void onBankSelected(BankInfo bankInfo) {
                    // These two assignments repeat what showSelectedBank also sets.
                    selectedBankNumber = bankInfo.banknumber;
                    selectedBank = bankInfo;
                    showSelectedBank(bankInfo);
                }
            });
        }
        bankSelectDialog.setSelectedBankNumber(selectedBankNumber);
        bankSelectDialog.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Before an SMS code is requested, the checks run in order: a card is chosen, the purpose
     * label no longer shows its placeholder text, and fewer than 5 errors are recorded today. Then
     * READ_SMS is required.
     */
    private void onGetCodeClicked() {
        if (StringUtils.isEmpty(selectedBankNumber)) {
            showToast(getString(R.string.replace_credit_null_tip));
        }else {
            String purposeStr = useMoneyView.getText().toString();
            // The popup replaces the label text on selection, so the placeholder still being there
            // means no purpose was picked.
            if (getString(R.string.drawings_my_money_use_tips).equals(purposeStr)) {
                showToast(R.string.drwaings_my_money_use_input_null);
            } else {
                if (getTodayErrorCount() >= 5) {
                    showMaxErrorDialog();
                } else {
                    // Without READ_SMS this call only requests the permission, with request code
                    // 3, and sends no code.
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.READ_SMS}, 3);
                    } else {
                        sendSmsCode();
                        PermissionHelper.handlePermissionGranted(activity, 1);
                    }
                }
            }
        }
    }

    /**
     * Checks run in this order: card chosen, card not expired, purpose chosen, SMS code of at
     * least 6 characters, trade password set, fewer than 5 errors today. Only then is the SMS code
     * checked with the server. Its reply is what opens the trade-code dialog.
     */
    private void onFastBorrowClicked() {
        if (StringUtils.isEmpty(selectedBankNumber)) {
            showToast(getString(R.string.replace_credit_null_tip));
        }else {
            if (selectedBank != null){
                // An empty validity value skips the expiry check.
                if (StringUtils.isNotEmpty(selectedBank.validityday)){
                    if (!isValidityValid(selectedBank.validityday)) {
                        showToast(R.string.drawings_my_credit_invalid_tip);
                        return;
                    }
                }
            }
            String purposeStr = useMoneyView.getText().toString();
            if (getString(R.string.drawings_my_money_use_tips).equals(purposeStr)) {
                showToast(R.string.drwaings_my_money_use_input_null);
            } else {
                final String code = mobileCodeInput.getText().toString().trim();
                if (StringUtils.isEmpty(code)) {
                    showToast(R.string.drawings_my_sms_code_null);
                    mobileCodeInput.requestFocus();
                } else if (code.length() < 6) {
                    showToast(R.string.login_code_limit_six_number_tip);
                    mobileCodeInput.requestFocus();
                } else {
                    // A cashpass_flag of 0 means no trade password yet, so the user is sent to set
                    // one instead of submitting.
                    if (SharedPrefs.getInt("cashpass_flag", 0) == 0) {
                        showSetPasswordDialog();
                    } else {
                        KeyboardUtils.hideKeyboard(activity);
                        if (getTodayErrorCount() >= 5) {
                            showMaxErrorDialog();
                        } else {
                            showLoadingDialog(R.string.base_dialog_text_request);
                            // Purpose 9 is the same one sendSmsCode uses, so the check targets the
                            // code sent from this screen.
                            accountService.checkSmsCode(UserContext.getCurrentUser().getMobile(), 9, code);
                        }
                    }
                }
            }
        }
    }

    /**
     * The result arrives in handleMessage as a success or a failure message. The loading dialog is
     * shown before the query.
     */
    void loadBankList(){
        showLoadingDialog(R.string.base_dialog_text_loading);
        archiveModel.queryBankList();
    }

    /**
     * Routes each async service reply by msg.what and runs super first. Each reply pair is a
     * result message carrying a DynaCommonResult, plus a second code that only shows an error
     * toast.
     */
    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1610612749){
            // 查询银行卡结果
            DynaCommonResult resultDto = (DynaCommonResult) msg.obj;
            // A non-200 reply closes the screen, because nothing can be borrowed without the card
            // list.
            if (resultDto.retcode != 200) {
                showToast(resultDto.msg);
                activity.finish();
            }else {
                bankListLoaded = true;
                showBankList(ParseUtils.parseBankCards(resultDto.data));
            }
        }else if (msg.what == 1610612750){
            // Clearing the flag makes the next tap on the card label or the add button query
            // again.
            bankListLoaded = false;
            showToast(R.string.base_network_error);
            Logger.debug(TAG,"查询银行卡失败！");
        } else if (msg.what == 268435462) {
            // 短信验证码发送结果
            DynaCommonResult resultDto = (DynaCommonResult) msg.obj;
            if (200 != resultDto.retcode) {
                showToast(resultDto.msg);
            } else {
                // The old countdown under the shared key is dropped first so that a fresh one
                // starts from full length on the code button.
                CountDownManager.clear("sms_apply_withdrawal_password");
                smsCodeTimer= CountDownManager.getTimer(getCodeView, "sms_apply_withdrawal_password");
                smsCodeTimer.start();
                showToast(NavigationUtils.getSmsSentTip(activity, UserContext.getCurrentUser().getMobile()));
            }
        } else if (msg.what == 268435463) {
            showToast(R.string.base_server_error_tip);
        } else if (msg.what == 1048577) {
            // 提现申请结果
            DynaCommonResult resultDto = (DynaCommonResult) msg.obj;
            // Some refusal codes get their own dialog; every refusal is also logged as R00022 with
            // its reason.
            if (200 != resultDto.retcode) {
                // This code offers a choice between resetting the trade password and submitting
                // again.
                if (resultDto.retcode == 1120002) {
                    showForgetPasswordDialog(resultDto.msg);
                    logEvent("R00022", resultDto.msg);
                } else if (resultDto.retcode == 1120006) {
                    showAmountChangedDialog();
                    logEvent("R00022", "超过授信额度");
                } else if (resultDto.retcode == 1120007) {
                    showAccountOpenDialog();
                    logEvent("R00022", "提现申请已经过了中银授信有效期");
                } else if (resultDto.retcode == 1120008) {
                    showMaxErrorDialog();
                    logEvent("R00022", "交易密码错误达到上线");
                } else {
                    showToast(resultDto.msg);
                    logEvent("R00022", resultDto.msg);
                }
            } else {
                // On success the SMS countdown is cleared, the apply-screen flag is set false, and
                // the caller gets isSuccess true.
                logEvent("R00021");
                KeyboardUtils.hideKeyboard(activity);
                CountDownManager.clear("sms_apply_withdrawal_password");
                SharedPrefs.put("is_show_apply_drawings_fragment", false);
                finishWithResult(true);
            }
        } else if (msg.what == 1048578) {
            showToast(R.string.base_server_error_tip);
            logEvent("R00022");
        } else if (msg.what == 268435475) {
            // 短信验证码校验结果
            DynaCommonResult resultDto = (DynaCommonResult) msg.obj;
            if (200 != resultDto.retcode) {
                showToast(resultDto.msg);
            } else {
                // The SMS code is valid, so the trade-code dialog opens. Its input is what
                // triggers the apply request.
                showCodeInputDialog();
            }
        } else if (msg.what == 268435476) {
            showToast(R.string.base_server_error_tip);
        } else if (msg.what == ApiClient.NO_NETWORK){
            bankListLoaded = false;
        }
    }
    /**
     * Looks up today's DrawingsErrorRecord for the current account, with the day as an int like
     * yyyyMMdd. It returns that row's errorCount, or 0 when there is no row. Callers block at 5 or
     * more.
     */
    int getTodayErrorCount() {
        String accountId = UserContext.getCurrentUser().getAccountId();
        int today = Integer.parseInt(DateUtils.formatNow("yyyyMMdd"));
        List<DrawingsErrorRecord> errorRecords = DrawingsErrorRecord.find(DrawingsErrorRecord.class,
                "accountId = ? and day = ?", accountId, today + "");
        return errorRecords.size() != 0 ? errorRecords.get(0).errorCount : 0;
    }
    /**
     * Tells the user the error limit is reached. The only button just closes the dialog.
     */
    void showMaxErrorDialog() {
        final ConfirmDialog2 dialog = new ConfirmDialog2(activity);
        dialog.setMessage(getString(R.string.drawings_dialog_max_error_count));
        dialog.setMessageGravity(Gravity.LEFT);
        dialog.setCancelable(true);
        dialog.setButton(getString(R.string.drawings_dialog_btn), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Hides the keyboard before closing so it does not stay up over the next screen.
     */
    @Override
    public void onBackPressed() {
        KeyboardUtils.hideKeyboard(activity);
        activity.finish();
    }

    /**
     * Accepts "YYYY-MM" or a dash-less value whose first four characters are the year and the rest
     * the month. With current year Y and month M, year Y with month M-1 fails, year Y with month M
     * passes, year Y+1 passes and year Y-1 fails.
     */
    boolean isValidityValid(String validityday) {
        String[] validity = {"0", "0"};
        if (validityday.contains("-")) {
            validity = validityday.split("-");
        } else {
            validity[0] = validityday.substring(0, 4);
            validity[1] = validityday.substring(4);
        }
        // Fields 1 and 2 from DateUtils are used as the current year and month; both sides are
        // compared as plain ints.
        int year = DateUtils.getCurrentField(1);
        int month = DateUtils.getCurrentField(2);
        if (Integer.parseInt(validity[0]) == year && Integer.parseInt(validity[1]) < month) {
            return false;
        }
        return Integer.parseInt(validity[0]) >= year;
    }

    @Override
    protected void initServices() {
        archiveModel = ServiceManager.getService(ArchiveModel.class);
        accountService = ServiceManager.getService(AccountService.class);
        repayService = ServiceManager.getService(RepayService.class);
    }
    /**
     * Shows the server's message. The right button opens SecurityActivity (mode 20) to reset the
     * password. The left button reruns the full submit, which checks the SMS code again.
     */
    void showForgetPasswordDialog(String msg) {
        final ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setMessage(msg);
        dialog.setRightButton(getString(R.string.drawings_my_forget_drawings_password_dialog_btn), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ActivityNavigator.start(activity, SecurityActivity.class, 20);
            }
        });
        dialog.setLeftButton(getString(R.string.drawings_my_forget_drawings_password_dialog_retry), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onFastBorrowClicked();
            }
        });
        dialog.show();
    }

    /**
     * The dialog cannot be cancelled. Its only button leaves for home so the amount can be fetched
     * again.
     */
    void showAmountChangedDialog() {
        final ConfirmDialog2 dialog = new ConfirmDialog2(activity);
        dialog.setMessage("提现失败，系统检查您的额度已发生变化，请重试。");
        dialog.setMessageGravity(Gravity.LEFT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setButton("获取额度", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                NavigationUtils.navigateHome(activity, 3);
                activity.finish();
            }
        });
        dialog.show();
    }



    /**
     * Built once. The amount is set only at creation, which is safe because borrowMoney does not
     * change after initData. The input is cleared on each opening.
     */
    void showCodeInputDialog() {
        if (codeInputDialog == null) {
            codeInputDialog = new CodeInputDialog(activity);
            codeInputDialog.setAmount(borrowMoney);
            codeInputDialog.setOnForgetClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatisticsUtils.addRecord("E00088", null);
                    ActivityNavigator.start(activity, SecurityActivity.class, 20);
                }
            });
            codeInputDialog.setOnCodeInputListener(new CodeInputDialog.OnCodeInputListener() {
                @Override
                public void onCodeInput(String code) {
                    // Only a 6-character entry submits; any other length is ignored and the dialog
                    // stays open.
                    if (StringUtils.isNotEmpty(code) && code.length() == 6) {
                        StatisticsUtils.addRecord("E00076", null);
                        String mobileCode = mobileCodeInput.getText().toString().trim();
                        codeInputDialog.dismiss();
                        showLoadingDialog(R.string.base_dialog_text_submit);
                        // The arguments are the amount, the trade code, the purpose value, the SMS
                        // code from the field, the periods as a string, the chosen card's id and
                        // the intent's bankid.
                        repayService.applyDrawings(borrowMoney,code,selectedPurpose,
                                mobileCode, String.valueOf(periods), selectedBank.id, bankId);
                    }
                }
            });
        }
        codeInputDialog.clearInput();
        codeInputDialog.show();
    }

    /**
     * Built once and reused. Its button opens SecurityActivity in mode 21. onResume closes it once
     * cashpass_flag becomes 1.
     */
    void showSetPasswordDialog() {
        if (drawingsPasswordDialog == null) {
            drawingsPasswordDialog = new ConfirmDialog(activity);
            drawingsPasswordDialog.setMessage(activity.getString(R.string.drawings_set_drawings_password_dialog_msg));
            drawingsPasswordDialog.setLeftButton("设置交易密码", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.start(activity, SecurityActivity.class, 21);
                }
            });
        }
        drawingsPasswordDialog.show();
    }

    /**
     * Reports stay time before showing. The confirm button goes home with target 7 and closes this
     * screen.
     */
    void showAccountOpenDialog() {
        NavigationUtils.reportApplyStayTime();

        final ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setMessage("提现失败，你已经太久没有使用示例贷了，请重新提交开户申请。");
        dialog.setStyle(3);
        dialog.setRightButton("立即开户", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                NavigationUtils.navigateHome(activity, 7);
                activity.finish();
            }
        });
        dialog.setLeftButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The reply arrives in handleMessage, and a success starts the countdown on the code button.
     */
    void sendSmsCode() {
        String mobile = UserContext.getCurrentUser().getMobile();
        showLoadingDialog(R.string.base_dialog_text_request);
        accountService.sendSmsCode(mobile, 9);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1000 matches the add-card launch in onClick. The list reloads only when the
        // card was added.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK && data != null) {
            if (data.getBooleanExtra("isSuccess", false)){
                loadBankList();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_back:
                onBackPressed();
                break;
            case R.id.tv_use_money:
                StatisticsUtils.addRecord("E00073", null);
                KeyboardUtils.hideKeyboard(activity);
                showPurposePicker();
                break;
            case R.id.tv_bank_info:
                // The load is asynchronous, so on a first tap with nothing loaded the picker does
                // not open; the list must be non-empty.
                if (!bankListLoaded){
                    loadBankList();
                }
                if (bankInfos.size() > 0){
                    KeyboardUtils.hideKeyboard(activity);
                    showBankPicker();
                }
                break;
            case R.id.tv_add_credit_bank:
                StatisticsUtils.addRecord("E00072", null);
                // Adding is refused once five cards are listed. If the list is not loaded yet, the
                // tap loads it instead of opening the add screen.
                if (bankInfos.size() >= 5) {
                    showToast(getString(R.string.replace_credit_full_tip));
                }else {
                    if (bankListLoaded){
                        ActivityNavigator.start(activity, SecurityActivity.class, 11, 1000);
                    }else {
                        loadBankList();
                    }
                }
                break;
            case R.id.tv_get_mobile_code:
                StatisticsUtils.addRecord("E00074", null);
                KeyboardUtils.hideKeyboard(activity);
                onGetCodeClicked();
                break;
            case R.id.tv_fast_borrow:
                StatisticsUtils.addRecord("E00075", null);
                onFastBorrowClicked();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused. On a later call it is detached from its old
        // parent, because a view that still has a parent cannot be added to another one.
        if (rootView == null){
            activity = getActivity();
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_replace_credit, null);
            logEvent("P00017");
            // Order matters: initViews creates bankInfos, which the bank-list reply fills, and
            // initData may finish the activity before the load.
            initViews();
            initData();
            loadBankList();
        }else {
            ViewGroup viewGroup = (ViewGroup) rootView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops the local timer handle and gets the one stored under the shared key. A countdown
        // started earlier goes on showing on the code button after a return to this screen.
        if (smsCodeTimer != null){
            smsCodeTimer.cancel();
            smsCodeTimer = null;
        }
        smsCodeTimer = CountDownManager.getTimer(getCodeView, "sms_apply_withdrawal_password");
        // After the user comes back from setting the trade password, the flag is 1 and the
        // now-stale prompt is closed.
        if (SharedPrefs.getInt("cashpass_flag", 0) == 1 && drawingsPasswordDialog != null && drawingsPasswordDialog.isShowing()) {
            drawingsPasswordDialog.dismiss();
        }
    }

}
