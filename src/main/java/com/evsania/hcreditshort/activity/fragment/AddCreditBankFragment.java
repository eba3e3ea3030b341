/*
 * Gathers a credit card's number, bank, expiry and monthly repayment day, and sends them to the
 * bank service as one submission. The number is either typed or filled in from a camera scan that
 * first passes through a result screen. In both cases the bank is resolved from the number by
 * queryBankName. Replies reach handleMessage, which either fills the bank field or records a
 * rejection through setErrorState. hasNoPendingError gates both the lookup and the submit on that
 * record, so cardNumber, errorCode and errorMessage have to change together.
 */
package com.evsania.hcreditshort.activity.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.idcard.CardInfo;
import com.idcard.TRECAPIImpl;
import com.idcard.TStatus;
import com.idcard.TengineID;
import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.BankORCResultActivity;
import com.evsania.hcreditshort.activity.VerifyActivity;
import com.evsania.hcreditshort.activity.WebActivity;
import com.evsania.hcreditshort.activity.adapter.BankSuperAdapter;
import com.evsania.hcreditshort.api.bank.data.BankInfoResult;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.business.bank.BankApi;
import com.evsania.hcreditshort.dao.BankRecord;
import com.evsania.hcreditshort.helper.AddSpaceTextWatcher;
import com.evsania.hcreditshort.helper.FullyGridLayoutManager;
import com.evsania.hcreditshort.helper.PermissionHelper;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.net.base.ResultItem;
import com.evsania.hcreditshort.platform.util.DateUtils;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.view.BankPickerDialog;
import com.evsania.hcreditshort.view.ClearEditText;
import com.evsania.hcreditshort.view.ConfirmDialog;
import com.evsania.hcreditshort.view.DatePickerPopup;
import com.evsania.hcreditshort.view.ValidityPickerPopup;
import com.turui.bank.ocr.CaptureActivity;
import com.ui.card.TRCardScan;

import java.util.List;

/**
 * Form for adding a credit card. The number is typed or scanned, and the bank is looked up from
 * it. errorCode and errorMessage hold a rejection for the last looked-up cardNumber, so
 * resubmitting that same number repeats the message without a new request.
 */
public class AddCreditBankFragment extends BasicFragment implements View.OnClickListener {

    /**
     * Inflated once and kept, so returning to this fragment reuses the same form with its entered
     * values.
     */
    private View                  rootView;
    private Activity              activity;
    private RecyclerView          bankRecycler;
    private BankSuperAdapter      bankAdapter;
    private ClearEditText         cardNumberEdit;
    private TextView              validityText;
    private TextView              bankText;
    private TextView              dueDateText;


    //选择银行的名字
    private String                bankName;
    //信用卡是否添加成功
    private boolean               success;

    //选择银行的代码
    private String                bankCode;
    //信用卡卡号
    private String                cardNumber;

    //信用卡过期日
    private String                validity;

    //还款日
    private String                repayDay;
    /**
     * Obtained in initServices; the lookup and submit calls made on it are answered in
     * handleMessage by message code.
     */
    private BankApi               bankService;

    private BankPickerDialog      bankPicker;
    /**
     * Bank rows stored with banktype 2, loaded in initData and handed to the bank picker when it
     * is first built.
     */
    private List<BankRecord>      bankRecords;

    /**
     * -1 means no pending rejection. 1 is set when the looked-up bank code is not in bankAdapter,
     * 2 for a card of type 1 or a scanned debit card, and 3 when the lookup reply is not 200.
     */
    private int                   errorCode     = -1;

    //识别出来的信息
    private String                errorMessage;

    //银行卡类型
    private int                   bankType      = 2;

    //OCR 引擎
    private TRECAPIImpl           ocrApi        = new TRECAPIImpl();

    /**
     * Milliseconds at initData; it is sent as starttime next to an endtime taken at submit.
     */
    private String                startTime;

    /**
     * Built once by showCameraPermissionDialog; onResume closes it once the camera permission has
     * been granted.
     */
    private ConfirmDialog         cameraDialog;

    /**
     * Read from the host intent's "from" extra; the value 2 makes finishWithResult open the verify
     * screen instead of returning a result.
     */
    private int                   fromPageCode  = -1;

    @Override
    protected void initServices() {
        bankService = ServiceManager.getService(BankApi.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view that still has a parent cannot be added to a new container, so on later calls the
        // cached view is detached from its old parent before being returned.
        if (null == rootView) {
            activity = getActivity();
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_add_credit_card, null);
            logEvent("P00018");
            initData();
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
        rootView.findViewById(R.id.header_back).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.header_title)).setText(R.string.credit_card_add_page_title);
        // `信用卡卡号`
        cardNumberEdit = (ClearEditText) rootView.findViewById(R.id.et_credit_card);
        // Spaces shown in the field are stripped again wherever the number is read:
        // hasNoPendingError, queryBankByCardNumber and submitCard.
        AddSpaceTextWatcher addSpaceTextWatcher = new AddSpaceTextWatcher(cardNumberEdit, 23);
        addSpaceTextWatcher.setSpaceType(AddSpaceTextWatcher.SpaceType.defaultType);
        cardNumberEdit.setClearEditTextFocusListener(new EditTextFocusListener());
        // `有效期`
        validityText = (TextView) rootView.findViewById(R.id.bank_bind_fragment_picker_validity);
        validityText.setOnClickListener(this);
        // `还款日（每月）`
        dueDateText = (TextView) rootView.findViewById(R.id.tv_select_due_date);
        dueDateText.setOnClickListener(this);
        // `卡银行`
        bankText = (TextView) rootView.findViewById(R.id.bank_bind_fragment_picker_bank);
        bankText.setOnClickListener(this);
        // `打开摄像头`
        rootView.findViewById(R.id.iv_bank_binding_fragment_open_camera).setOnClickListener(this);
        // `添加按钮`
        rootView.findViewById(R.id.add_credit_card_button).setOnClickListener(this);
        // `为什么添加不上？`
        rootView.findViewById(R.id.tv_why_fail).setOnClickListener(this);

        // `支持的银行卡列表`
        bankRecycler = (RecyclerView) rootView.findViewById(R.id.bank_bind_fragment_banks_recycler);
        // Besides filling the list, bankAdapter decides in handleMessage whether a looked-up bank
        // code is accepted and gives its display name. The list is only shown when it holds at
        // least one bank.
        bankAdapter = new BankSuperAdapter(2);
        if (bankAdapter.getBankCount() > 0) {
            bankRecycler.setVisibility(View.VISIBLE);
            bankRecycler.setLayoutManager(new FullyGridLayoutManager(activity, 3));
            bankRecycler.setAdapter(bankAdapter);
        }

        cardNumberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                KeyboardUtils.hideKeyboard(activity);
                // The keyboard is hidden for any editor action, but only Done and Next start a
                // lookup. Returning true consumes every action.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    queryBankByCardNumber();
                }
                return true;
            }
        });
        TextView supportBankListText = (TextView) rootView.findViewById(R.id.tv_supper_credit_bank_list_tips);
        String tipsText = String.format(getString(R.string.credit_card_support_bank_title), getString(R.string.credit_card_span_bank_text));
        SpannableString builder = new SpannableString(tipsText);
        // Only the final seven characters of the formatted tip become clickable.
        builder.setSpan(new SupportBankSpan(), tipsText.length() - 7, tipsText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        supportBankListText.setText(builder);
        supportBankListText.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * Opens the supported-card page in WebActivity, using the URL stored under
     * "credit_card_list_url".
     */
    private class SupportBankSpan extends ClickableSpan {

        @Override
        public void onClick(View widget) {
            StatisticsUtils.addRecord("E00083", null);
            Bundle bundle = new Bundle();
            bundle.putString("title", "支持借款信用卡");
            bundle.putString("url", SharedPrefs.getString("credit_card_list_url"));
            NavigationUtils.startActivity(activity, WebActivity.class, bundle, false);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Not calling super leaves out the default link styling, so only this color is
            // applied.
            ds.setColor(getResources().getColor(R.color.blue_general_lable));// 设置颜色
        }
    }

    /**
     * Records the field's trimmed text whenever it loses focus. The clearFocus calls in onClick
     * therefore log the current number before each action.
     */
    private class EditTextFocusListener implements ClearEditText.FocusListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                StatisticsUtils.addRecord("E00077", cardNumberEdit.getText().toString().trim());
            }
        }

    }

    /**
     * 初始化数据
     */
    private void initData() {
        startTime = String.valueOf(System.currentTimeMillis());
        if (activity.getIntent() != null) {
            fromPageCode = activity.getIntent().getIntExtra("from", -1);
        }
        // Reads stored bank rows whose banktype column is "2"; these rows feed the bank picker,
        // not the visible list.
        bankRecords = BankRecord.find(BankRecord.class, "banktype = ?", "2");
    }

    /**
     * Checks run in a fixed order: pending rejection, number, bank, expiry text, expiry date,
     * repayment day. Each failure shows a toast and returns before the loading dialog appears, so
     * nothing is sent.
     */
    private void submitCard() {

        if (!hasNoPendingError()) {
            return;
        }
        cardNumber = cardNumberEdit.getText().toString().trim();
        if (StringUtils.isEmpty(cardNumber)) {
            showToast(R.string.credit_card_number_null_error);
            cardNumberEdit.requestFocus();
            return;
        }

        // Taken from the displayed text, which handleMessage clears on a rejection. The code sent
        // alongside it is the separate bankCode field.
        bankName = bankText.getText()
                .toString();
        if (StringUtils.isEmpty(bankName)) {
            showToast(R.string.bank_bind_card_bank_hint);
            return;
        }

        validity = validityText.getText()
                .toString();
        if (StringUtils.isEmpty(validity)) {
            showToast(R.string.credit_card_validity_error_hit);
            return;
        }
        // Besides checking the date, validateValidity rewrites validity into "year-month" form,
        // which the validityday step below relies on.
        if (!validateValidity()) {
            return;
        }
        if (StringUtils.isEmpty(repayDay)) {
            showToast(R.string.credit_card_repay_error_hit);
            return;
        }
        showLoadingDialog(R.string.base_dialog_text_submit);
        // Spaces are removed only after the checks. The stored cardNumber then has the same form
        // that queryBankByCardNumber stores, so hasNoPendingError can compare the two.
        cardNumber = cardNumber.replaceAll(" ", "");
        BankInfoResult bank = new BankInfoResult();
        bank.operateType = 2;
        bank.bankcode = cardNumber;
        bank.bankname = bankName;
        bank.bankno = bankCode;
        bank.banktype = bankType;
        // validity is already "year-month" by this point, e.g. "2026-08", so the validityday chain
        // below only removes the dash and sends "202608".
        bank.repayday = repayDay;
        // 去除年月
        bank.validityday = validity.replaceAll("年", "")
                .replaceAll("月", "")
                .replace("-", "");
        bank.starttime = startTime;
        bank.endtime = String.valueOf(System.currentTimeMillis());
        // The loading dialog shown above is closed when a reply message arrives, because
        // BasicFragment dismisses it by default on every message.
        bankService.submitBankInfo(bank);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.header_back:
                onBackPressed();
                break;
            case R.id.iv_bank_binding_fragment_open_camera:
                StatisticsUtils.addRecord("E00078", null);
                KeyboardUtils.hideKeyboard(activity);
                cardNumberEdit.clearFocus();
                // Request code 6 is the one matched in onRequestPermissionsResult, which starts
                // the scan once the permission is granted.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.CAMERA}, 6);
                } else {
                    startOcrCapture();
                }
                break;
            case R.id.bank_bind_fragment_picker_bank:
                StatisticsUtils.addRecord("E00079", null);
                cardNumberEdit.clearFocus();
                KeyboardUtils.hideKeyboard(activity);
                // Tapping the bank field does not open the picker directly. The picker opens only
                // when the number equals the last looked-up one; otherwise a new lookup is sent.
                queryBankByCardNumber();
                break;
            case R.id.tv_why_fail:
                Bundle bundle = new Bundle();
                bundle.putString("title", activity.getString(R.string.h5_help_detail));
                bundle.putString("url", SharedPrefs.getString("faq_bankcard_fail_add_url"));
                NavigationUtils.startActivity(activity, WebActivity.class, bundle, false);
                break;
            case R.id.bank_bind_fragment_picker_validity:
                StatisticsUtils.addRecord("E00080", null);
                KeyboardUtils.hideKeyboard(activity);
                cardNumberEdit.clearFocus();
                showValidityPicker();
                break;
            case R.id.tv_select_due_date:
                StatisticsUtils.addRecord("E00081", null);
                KeyboardUtils.hideKeyboard(activity);
                cardNumberEdit.clearFocus();
                showDueDatePicker();// 还款日
                break;
            case R.id.add_credit_card_button:
                StatisticsUtils.addRecord("E00082", null);
                // Clearing focus first makes the focus listener record the number before the
                // submit checks run.
                cardNumberEdit.clearFocus();
                submitCard();
                break;
            default:
                break;
        }
    }

    /**
     * The picker is built once and reused. Each showing preselects the current bankCode. A pick
     * sets bankCode and the shown name but leaves errorCode unchanged.
     */
    private void showBankPicker() {
        if (null == bankPicker) {
            bankPicker = new BankPickerDialog(activity, bankRecords);
            bankPicker.setOnBankPickedListener(new BankPickerDialog.OnBankPickedListener() {
                @Override
                public void onBankPicked(String bankCode, String bankName) {
                    // The parameter shadows the field, so the qualified name is needed to store
                    // the picked code.
                    AddCreditBankFragment.this.bankCode = bankCode;
                    bankText.setText(bankName);
                }
            });
        }
        bankPicker.setSelectedBank(bankCode);
        bankPicker.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * A new popup is made on each tap. The chosen text goes straight into validityText in the
     * popup's own format, which validateValidity later parses.
     */
    private void showValidityPicker() {
        final ValidityPickerPopup validityPicker = new ValidityPickerPopup(activity);
        validityPicker.setOnValiditySelectedListener(new ValidityPickerPopup.OnValiditySelectedListener() {
            @Override
            public void onValiditySelected(String Validity) {
                validityText.setText(Validity);
            }
        });
        validityPicker.loadData();
        validityPicker.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * With fromPageCode 2, a successful add opens VerifyActivity with request code 10 and closes
     * this screen; a failure only closes it. Any other caller gets RESULT_OK with an "isSuccess"
     * extra, so it must read that extra to know the outcome.
     */
    void finishWithResult() {
        KeyboardUtils.hideKeyboard(activity);
        if (fromPageCode == 2) {
            if (success) {
                ActivityNavigator.start(activity, VerifyActivity.class, 10);
                activity.finish();
            } else {
                activity.finish();
            }
        } else {
            Intent intent = new Intent();
            intent.putExtra("isSuccess", success);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    /**
     * Ties a rejection to whatever cardNumber holds now. Callers set cardNumber first so that
     * hasNoPendingError replays the message for that number.
     */
    void setErrorState(int status, String msg) {
        errorCode = status;
        errorMessage = msg;
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 805306373) {
            // 添加信用卡结果
            DynaCommonResult result = (DynaCommonResult) msg.obj;
            // A non-200 reply leaves success false and the form open, so the user can correct it
            // and submit again.
            if (200 != result.retcode) {
                showToast(result.msg);
                logEvent("R00020", result.msg);
                return;
            }
            success = true;
            logEvent("R00019");
            showToast("信用卡已添加成功");
            finishWithResult();
        } else if (msg.what == 805306374) {
            showToast(R.string.base_network_error);
            logEvent("R00020");
        } else if (msg.what == 805306371) {
            // 根据卡号查询银行的结果
            DynaCommonResult result = (DynaCommonResult) msg.obj;
            if (200 != result.retcode) {
                showToast(result.msg);
                // Rejection 3 is bound to the cardNumber set just before the query, so asking
                // again with the same number replays this message without a request.
                setErrorState(3, result.msg);
            } else {
                String bankCode = "";
                // Without a data item, bankCode stays "" and cardType stays 2. The outcome then
                // depends on whether bankAdapter contains "".
                int cardType = 2;
                ResultItem resultItem = (ResultItem) result.data.get("data");
                if (null != resultItem) {
                    bankCode = resultItem.getString("bankcode");
                    cardType = resultItem.getInt("cardType");
                }
                // Card type 1 is refused with error 2. The bank text is cleared so the bank check
                // in submitCard also stops a submit.
                if (cardType == 1) {
                    String tips = getString(R.string.credit_card_bank_class_tips);
                    setErrorState(2, tips);
                    showToast(tips);
                    bankText.setText("");
                    bankText.setHint(R.string.bank_bind_card_bank_hint_tip);
                } else {
                    if (!bankAdapter.containsBankCode(bankCode)) {
                        String tips = getString(R.string.credit_card_bank_credit_tips);
                        setErrorState(1, tips);
                        showToast(tips);
                        bankText.setText("");
                        bankText.setHint(R.string.bank_bind_card_bank_hint_tip);
                    } else {
                        bankText.setText(bankAdapter.getBankName(bankCode));
                        // The local bankCode shadows the field, so the accepted code is stored
                        // through this.
                        this.bankCode = bankCode;
                        setErrorState(-1, null);
                    }
                }
            }
        } else if (msg.what == 805306372) {
            // This code only opens the bank picker; no state is changed.
            showBankPicker();
        }
    }

    /**
     * Example: after "62220000" has been looked up, typing "6222 0000" strips to the same number,
     * so the picker opens and no request is sent. Any other number triggers a new query.
     */
    void queryBankByCardNumber() {
        if (!hasNoPendingError()) {
            return;
        }
        String cardNumberText = cardNumberEdit.getText().toString().trim();
        if (StringUtils.isEmpty(cardNumberText)) {
            showToast(R.string.credit_card_number_null_error);
            cardNumberEdit.requestFocus();
            return;
        }
        cardNumberText = cardNumberText.replaceAll(" ", "");
        // cardNumber is updated before the reply arrives, so a rejection recorded in handleMessage
        // refers to this number.
        if (!cardNumberText.equals(cardNumber)) {
            cardNumber = cardNumberText;
            bankService.queryBankName(cardNumber, 2);
        } else {
            showBankPicker();
        }
    }

    /**
     * repayDay keeps the raw picked value; the field only shows the "每月…日" form. submitCard checks
     * repayDay, not the displayed text.
     */
    void showDueDatePicker() {
        final DatePickerPopup dueDatePickerPopup = new DatePickerPopup(activity);
        dueDatePickerPopup.setOnDateSelectedListener(new DatePickerPopup.OnDateSelectedListener() {
            @Override
            public void onDateSelected(String date) {
                repayDay = date;
                dueDateText.setText("每月" + date + "日");
                dueDatePickerPopup.dismiss();
            }
        });
        dueDatePickerPopup.loadData();
        dueDatePickerPopup.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * The right button opens the app's system settings page. onResume closes the dialog if the
     * user comes back with the camera permission granted.
     */
    void showCameraPermissionDialog() {
        if (cameraDialog == null) {
            cameraDialog = new ConfirmDialog(activity);
            cameraDialog.setMessage(getString(R.string.permission_camera_dialog));
            cameraDialog.setRightButton(getString(R.string.base_set), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = NavigationUtils.getAppSettingsIntent(activity);
                    startActivity(intent);
                }
            });
        }
        cameraDialog.show();
    }

    /**
     * Starts the OCR engine with its time key and shows a toast for each of the three failing
     * statuses. It then opens the capture screen with the engine in the "engine" extra.
     */
    void startOcrCapture() {
        TStatus result = ocrApi.TR_StartUP(activity, ocrApi.TR_GetEngineTimeKey());
        if (result == TStatus.TR_TIME_OUT) {
            showToast("OCR 引擎过期");
        } else if (result == TStatus.TR_FAIL) {
            showToast("OCR 引擎初始化失败");
        } else if (result == TStatus.TR_BUILD_ERR) {
            showToast("OCR 引擎绑定失败");
        }
        // These static fields configure the capture screen and are set before it is launched.
        com.turui.bank.ocr.CaptureActivity.tengineID = TengineID.TIDBANK;
        com.turui.bank.ocr.CaptureActivity.ShowCopyRightTxt = "";
        Intent intent = new Intent(activity, com.turui.bank.ocr.CaptureActivity.class);
        // 设置引擎
        intent.putExtra("engine", ocrApi);
        // The request code equals the result code that onActivityResult expects, and the first
        // branch there checks both.
        startActivityForResult(intent, com.turui.bank.ocr.CaptureActivity.RESULT_SCAN_BANK_OK);
    }

    /**
     * 用户改变过 cardNumberEdit 后，本来有识别出的信息就无效
     */
    boolean hasNoPendingError() {
        // Example: a lookup of "62220000" rejected with code 1 leaves errorCode 1. Calling this
        // with "6222 0000" in the field toasts the stored message and returns false. After the
        // user edits the number, the stored error is wiped and this returns true.
        boolean passed;
        String newNumber = cardNumberEdit.getText().toString().trim().replaceAll(" ", "");
        if (newNumber.equals(cardNumber) && errorCode != -1) {
            showToast(errorMessage);
            passed = false;
        } else {
            errorCode = -1;
            errorMessage = "";
            passed = true;
        }
        return passed;
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, @NonNull String[] perms, @NonNull int[] res) {
        // An empty result array ends the handling with no action. A denial that is not permanent
        // asks again at once, while a permanent denial shows the settings dialog.
        if (reqCode == 6) {
            if (res.length != 0) {
                if (res[0] == PackageManager.PERMISSION_DENIED) {
                    if (PermissionHelper.isPermanentlyDenied(activity, perms[0])) {
                        showCameraPermissionDialog();
                    } else {
                        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.CAMERA}, 6);
                    }

                } else {
                    startOcrCapture();
                }
            }
        } else {
            super.onRequestPermissionsResult(reqCode, perms, res);
        }
    }

    /**
     * Rewrites validity in place from the picker text to "year-month", e.g. "2026年08月" becomes
     * "2026-08". A later year passes at once; otherwise only the month is compared. With
     * getCurrentField(1) at 2024 and (2) at 6: "2025-01" passes, "2024-05" shows hit_1, "2024-06"
     * shows hit_2, and "2024-07" passes. The text must hold numbers on both sides of 年, or parsing
     * throws.
     */
    boolean validateValidity() {
        // 转换成以-分割年月
        validity = validity.replaceAll("年", "-").replaceAll("月", "");
        // The split gives [year, month], e.g. "2026-08" gives ["2026", "08"], which
        // Integer.parseInt reads as 2026 and 8.
        String[] dataArr = validity.split("-");
        int year = DateUtils.getCurrentField(1);
        int month = DateUtils.getCurrentField(2);
        if (Integer.parseInt(dataArr[0]) > year) {
            return true;
        }
        if (Integer.parseInt(dataArr[0]) < year) { showToast(R.string.credit_card_validity_error_hit_1); return false; }
        if (Integer.parseInt(dataArr[1]) < month) {
            showToast(R.string.credit_card_validity_error_hit_1);
        } else if (Integer.parseInt(dataArr[1]) <= month) {
            showToast(R.string.credit_card_validity_error_hit_2);
        } else {
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String bankClass = "";
        // A null intent ends the handling here, before either branch is checked.
        if (data == null) {
            return;
        }
        // First step: the capture result opens BankORCResultActivity under request 110. Both codes
        // must equal RESULT_SCAN_BANK_OK.
        if ((resultCode == com.turui.bank.ocr.CaptureActivity.RESULT_SCAN_BANK_OK) && (requestCode == com.turui.bank.ocr.CaptureActivity.RESULT_SCAN_BANK_OK)) {
            CardInfo cardInfo = (CardInfo) data.getSerializableExtra("cardinfo");
            Intent intent = new Intent(activity, BankORCResultActivity.class);
            intent.putExtra("EXTRA_KEY_RESULT", cardInfo);
            startActivityForResult(intent, 110);
        } else if ((resultCode != TRCardScan.RESULT_GET_CARD_OK) && (requestCode == 110) && (resultCode == Activity.RESULT_OK)) {
            // The number is stored without spaces, so the field and cardNumber hold the same form
            // that hasNoPendingError compares.
            final String bankNumber = data.getStringExtra("bankNumber").replaceAll(" ", "");
            cardNumberEdit.setText(bankNumber);
            NavigationUtils.moveCursorToEnd(cardNumberEdit);
            bankClass = data.getStringExtra("bankClass");
            // Any class other than "借记卡" (debit card) goes on to a bank lookup.
            if (!"借记卡".equals(bankClass)) {
                // Clearing the error and setting cardNumber here makes a later tap on the bank
                // field open the picker instead of querying again.
                setErrorState(-1, null);
                // 要保持2者同步
                this.cardNumber = bankNumber;
                // The lookup is posted to the fragment's handler and runs 300 ms later; its reply
                // is handled like a typed lookup.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bankService.queryBankName(bankNumber, 2);
                    }
                }, 300L);
            } else {
                // A scanned debit card gets the same rejection as lookup card type 1, without any
                // request. Storing cardNumber makes a retry with this number repeat the tip.
                String tips = getString(R.string.credit_card_bank_class_tips);
                this.cardNumber = bankNumber;
                setErrorState(2, tips);
                showToast(tips);
                bankText.setText("");
                bankText.setHint(R.string.bank_bind_card_bank_hint_tip);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes the settings dialog when the user returns from system settings with the camera
        // permission now granted.
        if (cameraDialog != null && cameraDialog.isShowing() && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraDialog.dismiss();
        }
    }

}
