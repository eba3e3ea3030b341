/*
 * Binds a bank card to the current account. The user types or scans a card number, a lookup fills
 * in the bank name, a city is picked, and the details are submitted. Replies come in as Messages
 * to handleMessage. bankNumber holds the last number sent for lookup, and errorCode/errorMessage
 * keep the last rejection for that number, so hasNoPendingError blocks repeats until the number is
 * edited. A successful bind saves or updates a local BankUserRrecord, then navigates according to
 * the step layout's origin and completion.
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
import com.evsania.hcreditshort.activity.ArchivesActivity;
import com.evsania.hcreditshort.activity.BankORCResultActivity;
import com.evsania.hcreditshort.activity.WebActivity;
import com.evsania.hcreditshort.activity.adapter.BankSuperAdapter;
import com.evsania.hcreditshort.api.bank.data.BankInfoResult;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.dao.AreaRecord;
import com.evsania.hcreditshort.dao.BankRecord;
import com.evsania.hcreditshort.dao.BankUserRrecord;
import com.evsania.hcreditshort.helper.AddSpaceTextWatcher;
import com.evsania.hcreditshort.helper.ErrorInfoManager;
import com.evsania.hcreditshort.helper.FullyGridLayoutManager;
import com.evsania.hcreditshort.helper.PermissionHelper;
import com.evsania.hcreditshort.model.ErrorDetailInfo;
import com.evsania.hcreditshort.model.ErrorInfo;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.net.base.ResultItem;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;
import com.evsania.hcreditshort.platform.util.ListUtils;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.business.bank.BankApi;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.AreaBankLookup;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.view.BankPickerDialog;
import com.evsania.hcreditshort.view.CityPickerDialog;
import com.evsania.hcreditshort.view.ClearEditText;
import com.evsania.hcreditshort.view.ConfirmDialog;
import com.evsania.hcreditshort.view.OpenAccountFlagLinearLayout;
import com.turui.bank.ocr.CaptureActivity;
import com.ui.card.TRCardScan;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles its own clicks for back, both pickers, camera, save and the help link. onCreateView
 * builds the view once and reuses it afterwards.
 */
public class AddBankFragment extends BasicFragment implements View.OnClickListener {

    // 银行code
    private String bankCode = "";
    // 用户绑定银行卡名称
    private String bankName = "";
    // 用户的银行卡号
    private String bankNumber = "";
    // 开户省份
    private String province = "";
    // 开户城市
    private String cityCode = "";
    /**
     * City code read from the stored record. isInfoChanged compares the current cityCode against
     * it to detect an edit.
     */
    private String openCity = "";
    /**
     * Snapshot of the stored name and number taken in restoreBankCard. Both stay empty when no
     * record exists, so any typed input then counts as a change.
     */
    private String originalBankName = "";
    private String originalBankNumber = "";
    // 银行卡类型
    private int bankType = 1;
    /**
     * Host activity, captured in onCreateView before initData and initViews run. Dialogs,
     * navigation and finish all use it.
     */
    private Activity activity;

    private View rootView;
    private ClearEditText cardNumberEdit;
    // 选择银行
    private TextView bankPickerText;
    // 选择省市
    private TextView cityPickerText;

    // 银行底部对话框
    private BankPickerDialog bankPickerDialog;
    // 省市对话框
    private CityPickerDialog cityPickerDialog;

    /**
     * Loaded once in initData from local tables. The city list covers only the first province and
     * is handed to CityPickerDialog as its starting list.
     */
    private List<AreaRecord> provinceRecords;
    private List<AreaRecord> cityRecords;
    private List<BankRecord> bankRecords;

    /**
     * Shows the banks of type 1. It is also the lookup table for whether a queried bank code is
     * accepted and for its display name.
     */
    private BankSuperAdapter bankAdapter;
    private RecyclerView banksRecycler;
    private TextView errorTipsView;

    private BankApi bankService;

    /**
     * Non-null only when a stored record exists for the account. After a successful bind it
     * decides between update and save.
     */
    private BankUserRrecord bankUserRecord;

    private OpenAccountFlagLinearLayout openAccountFlagLayout;
    /**
     * Request code for the OCR result screen. It keeps that screen apart from the capture screen,
     * whose request code is CaptureActivity.RESULT_SCAN_BANK_OK.
     */
    private static final int BANK_ORC_REQUEST = 110;
    private ConfirmDialog cameraPermissionDialog;


    /**
     * One engine instance for the fragment. It is started before every capture and passed to the
     * capture activity in the intent.
     */
    private TRECAPIImpl ocrEngine = new TRECAPIImpl();
    // 扫描反馈code(用来保存错误信息)
    private int errorCode = -1;
    // 扫描反馈msg（保存错误信息）
    private String errorMessage;
    /**
     * Set once in initData and sent as starttime with every submit. endtime is taken at the moment
     * of submit.
     */
    private String startTime;
    /**
     * Records event E00044 with the trimmed field text each time the card field loses focus,
     * including on the clearFocus calls made elsewhere in this fragment.
     */
    private class ClearFocusListener implements ClearEditText.FocusListener{
        @Override
        public void onFocusChange(View view, boolean hasFocus) {//失去焦点
            if(hasFocus == false){
                StatisticsUtils.addRecord("E00044", cardNumberEdit.getText().toString().trim());
            }
        }
    }

    @Override
    protected void initServices() {
        bankService = ServiceManager.getService(BankApi.class);
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);

        // Reply to a bind submit. A non-200 retcode shows the server message and leaves the page
        // open.
        if (msg.what == 805306373) {
            DynaCommonResult result = (DynaCommonResult) msg.obj;
            if (200 != result.retcode) {
                // 请求失败
                showToast(result.msg);
                logEvent("R00004", result.msg);
            } else {
                // 绑定成功
                errorTipsView.setVisibility(View.GONE);
                showToast(R.string.bank_bind_success);
                // 储存绑定银行卡状态
                String accountId = UserContext.getCurrentUser().getAccountId();
                // Built from the values submit just set (the number without spaces and the bank
                // text) plus the current province and cityCode.
                BankUserRrecord record = new BankUserRrecord(accountId, bankCode, bankNumber, bankName, bankType, province, cityCode);
                // A record already loaded for this account is updated; otherwise a new one is
                // saved.
                if(bankUserRecord != null) {
                    record.update();
                } else {
                    record.save();
                }
                logEvent("R00003");
                // Completion is read before navigating. Coming from 3, a pending refresh or
                // home_status 5 returns to tab 5, and opens archives unless coming from 2. Coming
                // from 1 otherwise, archives open when not completed.
                boolean isCompleted = openAccountFlagLayout.finishStep(1);
                int homeStatus = SharedPrefs.getInt("home_status");
                // 成功返回
                if(openAccountFlagLayout.getFrom() == 3 || AppState.resubmit
                        || homeStatus == 5) {
                    NavigationUtils.navigateHome(activity, 5);
                    if(!isCompleted) {
                        if(openAccountFlagLayout.getFrom() != 2) {
                            ActivityNavigator.start(activity, ArchivesActivity.class, 14);
                        }
                    }
                } else if(!isCompleted) {
                    if(openAccountFlagLayout.getFrom() == 1) {
                        ActivityNavigator.start(activity, ArchivesActivity.class, 14);
                    }
                }
                // The page always closes after a successful bind, after any navigation above has
                // been started.
                activity.finish();
            }
        } else if (msg.what == 805306374) {
            // 网络异常
            showToast(R.string.base_network_error);
            logEvent("R00004");
        } else if (msg.what == 805306371) {
            // Reply to a card-number lookup started by checkCardNumber or by the OCR result path.
            DynaCommonResult bankResult = (DynaCommonResult) msg.obj;
            if (200 != bankResult.retcode) {
                showToast(bankResult.msg);
                // Stored as code 3 against the number already in bankNumber. Tapping again with
                // that number repeats the message without querying again.
                setErrorState(3, bankResult.msg);
            } else {
                String bc = "";
                int cardType = 1;
                // If the reply has no data item, bc stays "" and cardType stays 1. The reply then
                // falls through to the containsBankCode check on an empty code.
                ResultItem item = (ResultItem) bankResult.data.get("data");
                if (item != null) {
                    bc = item.getString("bankcode");
                    cardType = item.getInt("cardType");
                }
                // Card type 2 is rejected and the bank text is cleared. The error is recorded so
                // hasNoPendingError refuses the same number until it is edited.
                if(cardType == 2){
                    String tips = getString(R.string.bank_card_info_bank_class_tips);
                    setErrorState(2, tips);
                    showToast(tips);
                    bankPickerText.setText("");
                    bankPickerText.setHint(R.string.bank_bind_card_bank_hint_tip);
                } else if(!bankAdapter.containsBankCode(bc)) {
                    // 不支持
                    String tips = getString(R.string.bank_card_info_bank_code_tips);
                    setErrorState(1, tips);
                    showToast(tips);
                    bankPickerText.setText("");
                    bankPickerText.setHint(R.string.bank_bind_card_bank_hint_tip);
                } else {
                    // 查询成功
                    bankPickerText.setText(bankAdapter.getBankName(bc));
                    bankCode = bc;
                    setErrorState(-1, null);
                }
            }
        } else if(msg.what == 805306372) {
            // This message only opens the bank picker.
            showBankPicker();
        }
    }

    /**
     * 拉起选择银行
     */
    private void showBankPicker() {
        // The dialog is built once and reused. Its listener writes both bankCode and the visible
        // bank text, so a manual pick replaces a looked-up bank.
        if(bankPickerDialog == null) {
            bankPickerDialog = new BankPickerDialog(activity, bankRecords);
            bankPickerDialog.setOnBankPickedListener(new BankPickerDialog.OnBankPickedListener() {
                @Override
                public void onBankPicked(String bankCode, String bankName) {
                    AddBankFragment.this.bankCode = bankCode;
                    bankPickerText.setText(bankName);
                    StatisticsUtils.addRecord("E00015", bankCode);
                }
            });
        }
        // Marks the current bankCode as selected each time the dialog opens.
        bankPickerDialog.setSelectedBank(bankCode);
        bankPickerDialog.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     *选择城市
     */
    private void showCityPicker(){
        // Built once, like the bank picker. Later opens reuse it with the last selection marked
        // via setSelectedArea.
        if(cityPickerDialog == null) {
            cityPickerDialog = new CityPickerDialog(activity, provinceRecords, cityRecords);
            cityPickerDialog.setTitle(getString(R.string.bank_bind_dialog_city_title));
            cityPickerDialog.setOnCityPickedListener(new CityPickerDialog.OnCityPickedListener() {
                @Override
                public void onCityPicked(String provinceCode, String provinceName, String cityCode, String cityName) {
                    province = provinceCode;
                    // A province with no city is allowed. cityCode is then cleared and the text
                    // shows only the province name, e.g. picking a province alone gives cityCode
                    // "" and text of just that name.
                    if(!StringUtils.isEmpty(cityName)) {
                        cityPickerText.setText(provinceName + " " + cityName);
                        AddBankFragment.this.cityCode = cityCode;
                    } else {
                        AddBankFragment.this.cityCode = "";
                        cityPickerText.setText(provinceName);
                    }
                    StatisticsUtils.addRecord("E00016", AddBankFragment.this.cityCode);
                }
            });
        }
        cityPickerDialog.setSelectedArea(province, cityCode);
        // 显示窗口
        cityPickerDialog.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Runs once per view creation, before initViews, because the picker lists must exist before
     * the dialogs use them.
     */
    private void initData() {
        // 保存开始时间
        startTime = String.valueOf(System.currentTimeMillis());
        // 添加银行卡类型条件
        bankRecords = BankRecord.find(BankRecord.class, "banktype = ?", "1");
        // Level 1 rows are provinces. The next query uses the first of them, so at least one level
        // 1 row must exist.
        provinceRecords = AreaRecord.find(AreaRecord.class, "datalevel = ?", String.valueOf(1));
        // 得到默认的省或城市的列表
        cityRecords = AreaRecord.find(AreaRecord.class, "datalevel = ? and parentcode = ?", String.valueOf(2), provinceRecords.get(0).areacode);

    }

    private void initViews() {
        rootView.findViewById(R.id.header_back).setOnClickListener(this);
        ((TextView)rootView.findViewById(R.id.header_title)).setText(R.string.bank_bind_bank_title);

        openAccountFlagLayout = (OpenAccountFlagLinearLayout) rootView.findViewById(R.id.open_flag_view);
        cardNumberEdit = (ClearEditText) rootView.findViewById(R.id.bank_binding_fragment_card_number);
        // Formats the field with spaces as the user types. Every reader of the field strips spaces
        // before comparing or sending.
        AddSpaceTextWatcher addSpaceTextWatcher = new AddSpaceTextWatcher(cardNumberEdit,23);
        addSpaceTextWatcher.setSpaceType(AddSpaceTextWatcher.SpaceType.defaultType);

        cardNumberEdit.setClearEditTextFocusListener(new ClearFocusListener());
        bankPickerText = (TextView) rootView.findViewById(R.id.bank_bind_fragment_picker_bank);
        bankPickerText.setOnClickListener(this);
        cityPickerText = (TextView) rootView.findViewById(R.id.bank_bind_fragment_picker_city);
        cityPickerText.setOnClickListener(this);
        rootView.findViewById(R.id.iv_bank_binding_fragment_open_camera).setOnClickListener(this);
        rootView.findViewById(R.id.bank_bind_fragment_save).setOnClickListener(this);
        rootView.findViewById(R.id.tv_why_fail).setOnClickListener(this);

        banksRecycler = (RecyclerView) rootView.findViewById(R.id.bank_bind_fragment_banks_recycler);
        // The grid is shown only when the adapter has banks; otherwise the recycler is left as
        // laid out.
        bankAdapter = new BankSuperAdapter(1);

        if(bankAdapter.getBankCount() > 0) {
            banksRecycler.setVisibility(View.VISIBLE);
            banksRecycler.setLayoutManager(new FullyGridLayoutManager(activity, 3));
            banksRecycler.setAdapter(bankAdapter);
        }

        errorTipsView = (TextView) rootView.findViewById(R.id.tv_bank_error_tips_view);

        // Must run after the views above are found, because it writes into the card, bank and city
        // fields.
        restoreBankCard();
        // 加载失败原因
        showErrorTips();
        // 软键盘完成按钮事件
        cardNumberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 隐藏软键盘
                KeyboardUtils.hideKeyboard(activity);
                // The keyboard hides for any editor action, but a lookup starts only on Done or
                // Next. Returning true consumes the event in both cases.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    // 完成或下一步按钮
                    checkCardNumber();
                }
                return true;
            }
        });
    }


    /**
     * 填充数据并判断状态
     */
    void restoreBankCard(){
        // from defaults to 1 when absent. A status list is applied only when it has exactly five
        // entries.
        if(activity.getIntent() != null) {
            int from = activity.getIntent().getIntExtra("from", 1);
            openAccountFlagLayout.setFrom(from);
            ArrayList<Integer> list = activity.getIntent().getIntegerArrayListExtra("statusList");
            if(list != null && list.size() == 5) {
                openAccountFlagLayout.setStatusList(list, 1);
            }
        }
        // When several records match the account, only the first is used.
        List<BankUserRrecord> bankUserRecords = BankUserRrecord.find(BankUserRrecord.class, "accountId = ?",  UserContext.getCurrentUser().getAccountId());
        if(bankUserRecords != null && bankUserRecords.size()>0) {
            bankUserRecord = bankUserRecords.get(0);
        }

        if(bankUserRecord != null) {
            cardNumberEdit.setText(bankUserRecord.bankNumber);
            bankPickerText.setText(bankUserRecord.bankName);
            bankNumber = bankUserRecord.bankNumber;
            bankName = bankUserRecord.bankName;
            originalBankName = bankName;
            originalBankNumber = bankNumber;
            bankCode = bankUserRecord.bankCode;
            province = bankUserRecord.openProvince;
            // openCity and cityCode both come from the stored city. isInfoChanged therefore sees
            // no city change until the picker sets a new cityCode.
            openCity = bankUserRecord.openCity;
            cityCode = bankUserRecord.openCity;

            // The text reads province then city, the same order the picker uses.
            String provinceName = AreaBankLookup.getAreaName(bankUserRecord.openProvince);
            String cityName = AreaBankLookup.getAreaName(bankUserRecord.openCity);
            StringBuilder cp = new StringBuilder(provinceName);
            cp.append(" ").append(cityName);
            // If both area names are empty, the text is a single space, trims to empty, and the
            // city field keeps its hint.
            if(!StringUtils.isEmpty(cp.toString().trim())) {
                cityPickerText.setText(cp.toString());
            }
            // Places the cursor after the restored number and drops focus, so the keyboard does
            // not open over the restored form.
            NavigationUtils.moveCursorToEnd(cardNumberEdit);
            cardNumberEdit.clearFocus();
            KeyboardUtils.hideKeyboard(activity);
        }
    }

    /**
     * 显示银行卡失败原因
     */
    void showErrorTips() {
        // Reads entry 1 from ErrorInfoManager and shows only the first detail's desc. The tip is
        // hidden when the entry, its details or the desc are missing.
        ErrorInfo errorInfo;
        errorInfo = ErrorInfoManager.getInstance().getErrorInfo(1);
        if(errorInfo != null && errorInfo.errorDetails != null) {
            ErrorDetailInfo errorDetailInfo = errorInfo.errorDetails.get(0);
            if(!StringUtils.isEmpty(errorDetailInfo.desc)) {
                errorTipsView.setText(errorDetailInfo.desc);
                errorTipsView.setVisibility(View.VISIBLE);
            } else {
                errorTipsView.setVisibility(View.GONE);
            }
        } else {
            errorTipsView.setVisibility(View.GONE);
        }
    }

    /**
     * 保存银行卡
     */
    void submit(){
        // Checks run in this order: pending error, number, bank text, city text, the
        // unchanged-form check, and only then the request.
        if(!hasNoPendingError()) {
            return;
        }

        String tempBankNumber = cardNumberEdit.getText().toString().trim();
        if(StringUtils.isEmpty(tempBankNumber)){
            showToast(R.string.bank_bind_card_number_hint);
            cardNumberEdit.requestFocus();
            return;
        }
        String cardBankName = bankPickerText.getText().toString();
        if(StringUtils.isEmpty(cardBankName)) {
            showToast(R.string.bank_bind_card_bank_hint);
            return;
        }

        String cardOpenInfo = cityPickerText.getText().toString();
        if(StringUtils.isEmpty(cardOpenInfo)){
            showToast(R.string.bank_bind_card_city_hint);
            return;
        }

        // 已完成且信息未变更时提示
        if(openAccountFlagLayout.getStepStatus(1) == 3 && !isInfoChanged(tempBankNumber, cardBankName)) {
            showToast(R.string.base_not_modify_tips);
            return;
        }

        // 用户选择的银行名称
        bankName = cardBankName;

        // bankNumber is overwritten with the submitted number without spaces. A later lookup of
        // the same number then opens the picker directly.
        String orgCardNum = tempBankNumber.replaceAll(" ", "");
        bankNumber = orgCardNum;
        showLoadingDialog(R.string.base_dialog_text_submit);

        // 去掉空格
        bankNumber = bankNumber.replaceAll(" ", "");
        // bankCode is whatever the last accepted lookup or bank pick set, not read from the bank
        // text.
        BankInfoResult bankInfoResult = new BankInfoResult(bankCode, bankNumber, province, cityCode);
        bankInfoResult.banktype = bankType;
        bankInfoResult.starttime = startTime;
        bankInfoResult.endtime = String.valueOf(System.currentTimeMillis());
        bankService.submitBankInfo(bankInfoResult);
    }

    /**
     * 判断银行卡信息是否已变更
     */
    boolean isInfoChanged(String bankNumberNow, String bankNameNow) {
        // Spaces are stripped before comparing, so "1234 5678" matches a stored "12345678".
        // Province is not compared. AppState.resubmit forces a change.
        return !(bankNumberNow.replaceAll(" ", "").equals(originalBankNumber) && bankNameNow.equals(originalBankName) && cityCode.equals(openCity)) || AppState.resubmit;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_back:
                onBackPressed();
                break;
            case R.id.bank_bind_fragment_picker_city:
                KeyboardUtils.hideKeyboard(activity);
                cardNumberEdit.clearFocus();
                showCityPicker();
                break;
            case R.id.bank_bind_fragment_save:
                StatisticsUtils.addRecord("E00017", null);
                cardNumberEdit.clearFocus();
                submit();
                break;
            case R.id.iv_bank_binding_fragment_open_camera:
                // Logs the last queried number held in bankNumber, which may differ from the text
                // now in the field.
                StatisticsUtils.addRecord("E00014", bankNumber);
                // 关闭软键盘
                KeyboardUtils.hideKeyboard(activity);
                // 去除焦点
                cardNumberEdit.clearFocus();
                // Request code 6 is the one onRequestPermissionsResult matches. Without the camera
                // permission it asks for it; with it, capture starts at once.
                if(ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // 没有权限，申请权限
                    ActivityCompat.requestPermissions(
                            activity,
                            new String[]{Manifest.permission.CAMERA},
                            6);
                } else {
                    startOcrCapture();
                }
            break;

            case R.id.bank_bind_fragment_picker_bank:
                KeyboardUtils.hideKeyboard(activity);
                cardNumberEdit.clearFocus();
                // Tapping the bank field goes through the lookup. An unchanged number opens the
                // picker directly; a new number is queried first.
                checkCardNumber();
                break;

            case R.id.tv_why_fail: {
                final Bundle bundle = new Bundle();
                bundle.putString("title", activity.getString(R.string.h5_help_detail));
                // The help page URL comes from SharedPrefs under faq_bankcard_fail_url.
                bundle.putString("url", SharedPrefs.getString("faq_bankcard_fail_url"));
                NavigationUtils.startActivity(activity, WebActivity.class, bundle, false);
            }
            break;

            default:
                break;
        }
    }
    /**
     * 查询银行卡信息，返回银行和用户卡类型
     */
    void checkCardNumber(){
        if(!hasNoPendingError()) {
            return;
        }

        String numberText = cardNumberEdit.getText().toString().trim();
        if(StringUtils.isEmpty(numberText)){
            showToast(R.string.bank_bind_card_number_hint);
            cardNumberEdit.requestFocus();
            return;
        }
        // 用户重新输入或者已经输入相同卡号根据缓存数据决定是否要去重新查询
        String orgCardNum = numberText.replaceAll(" ", "");
        if(orgCardNum.equals(bankNumber)){
            showBankPicker();
            return;
        }
        // bankNumber is set before the query, so a failed reply records its error against this new
        // number.
        bankNumber = orgCardNum;
        bankService.queryBankName(bankNumber, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and kept. On later calls it is detached from its old parent
        // before being returned, so the form keeps its entries.
        if(rootView == null) {
            activity = getActivity();
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_add_bank, null);
            logEvent("P00008");
            initData();
            initViews();
        } else{
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == 6) {
            // An empty result array means the request was interrupted, and nothing is done.
            if(grantResults.length == 0) {
                return;
            }
            if(grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // If the permission is permanently denied, the settings guide dialog is used; otherwise
                // permission is asked for again at once.
                if(PermissionHelper.isPermanentlyDenied(activity, permissions[0])) {
                    showPermissionDialog();
                } else {
                    // 直接再次申请
                    ActivityCompat.requestPermissions(
                            activity, new String [] {Manifest.permission.CAMERA}, 6);
                }
            } else {
                // 有相机权限了
                startOcrCapture();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the user grants the camera in system settings and comes back, the guide dialog is
        // dismissed.
        if(cameraPermissionDialog != null && cameraPermissionDialog.isShowing()
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // 从设置手动改回来了,就隐藏弹窗
            cameraPermissionDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed(){
        // While step 1 is not done, leaving needs confirmation; otherwise the page exits at once.
        if(!openAccountFlagLayout.isStepDone(1)) {
            showExitDialog();
        } else {
            exitPage();
        }
    }

    /**
     * 结束页面
     */
    void exitPage(){
        // From origins 1 and 3 the archives screen opens before finishing; other origins just
        // finish.
        if(openAccountFlagLayout.getFrom() == 1
                || openAccountFlagLayout.getFrom() == 3) {
            ActivityNavigator.start(activity, ArchivesActivity.class, 14);
        }
        activity.finish();
    }

    void showExitDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setMessage(getString(R.string.identity_auto_dialog_message));
        // The left button dismisses and leaves the page; the right button only dismisses and
        // stays.
        dialog.setLeftButton(getString(R.string.identity_auto_dialog_back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                exitPage();
            }
        });
        dialog.setRightButton(getString(R.string.identity_auto_dialog_stay_on), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 显示权限引导弹窗
     */
    void showPermissionDialog() {
        // Built once. Its button opens this app's system settings page, and onResume closes it
        // when the permission is found granted.
        if(cameraPermissionDialog == null) {
            cameraPermissionDialog = new ConfirmDialog(activity);
            cameraPermissionDialog.setMessage(getString(R.string.permission_camera_dialog));
            cameraPermissionDialog.setRightButton(getString(R.string.base_set), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = NavigationUtils.getAppSettingsIntent(activity);
                    startActivity(intent);
                }
            });
        }
        cameraPermissionDialog.show();
    }

    /**
     * 拉起OCR扫描
     */
    void startOcrCapture() {
        // The startup status only selects a toast. The capture screen is launched after this check
        // in every case.
        TStatus status = ocrEngine.TR_StartUP(activity, ocrEngine.TR_GetEngineTimeKey());
        if (status == TStatus.TR_TIME_OUT) {
            showToast("OCR 引擎过期");
        } else if (status == TStatus.TR_FAIL) {
            showToast("OCR 引擎初始化失败");
        } else if (status == TStatus.TR_BUILD_ERR) {
            showToast("OCR 引擎绑定失败");
        }
        // 只扫描银行卡
        CaptureActivity.tengineID = TengineID.TIDBANK;
        CaptureActivity.ShowCopyRightTxt = "";
        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.putExtra("engine", ocrEngine);
        // Uses RESULT_SCAN_BANK_OK as the request code; onActivityResult matches it against both
        // the request and the result code.
        startActivityForResult(intent, CaptureActivity.RESULT_SCAN_BANK_OK);
    }

    /**
     * 是否是重复输入
     * 一样就要提示错误
     */
    boolean hasNoPendingError() {
        // Example: a lookup for 622200001111 failed with code 3. Tapping again with the same
        // digits shows the message and returns false. Changing one digit resets the error and
        // returns true.
        if(cardNumberEdit.getText().toString().trim().replaceAll(" ", "").equals(bankNumber)
                && errorCode != -1) {
            showToast(errorMessage);
            return false;
        } else {
            errorCode = -1;
            errorMessage = "";
            return true;
        }
    }

    /**
     * 记录上次输入的结果
     */
    void setErrorState(int code, String message) {
        // A null message is stored as given, so a later blocked repeat would toast null. Code -1
        // is passed with null only to clear the state.
        this.errorCode = code;
        this.errorMessage = message;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(data != null) {
            // First step: a successful scan returns a CardInfo, which is passed to the OCR result
            // screen for the user to confirm.
            if(resultCode == CaptureActivity.RESULT_SCAN_BANK_OK && requestCode == CaptureActivity.RESULT_SCAN_BANK_OK) {
                CardInfo bankResult = (CardInfo) data.getSerializableExtra("cardinfo");
                Intent newIntent = new Intent(activity, BankORCResultActivity.class);
                newIntent.putExtra("EXTRA_KEY_RESULT", bankResult);
                startActivityForResult(newIntent, BANK_ORC_REQUEST);
            } else if(resultCode != TRCardScan.RESULT_GET_CARD_OK && requestCode == BANK_ORC_REQUEST && resultCode == Activity.RESULT_OK) {
                final String number = data.getStringExtra("bankNumber").replaceAll(" ", "");
                cardNumberEdit.setText(number);
                NavigationUtils.moveCursorToEnd(cardNumberEdit);

                String bankClass = data.getStringExtra("bankClass");
                // A scanned card with this class label gets the same rejection as card type 2 from
                // the server lookup.
                if("贷记卡".equals(bankClass)) {
                    // 贷记卡
                    String tips = getString(R.string.bank_card_info_bank_class_tips);
                    setErrorState(2, tips);
                    showToast(tips);
                    bankPickerText.setText("");
                    bankPickerText.setHint(R.string.bank_bind_card_bank_hint_tip);
                } else {
                    setErrorState(-1, null);
                    // bankNumber is set before the delayed query, so hasNoPendingError and
                    // checkCardNumber treat this number as the queried one. The query runs 300 ms
                    // later through the handler.
                    bankNumber = number;
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bankService.queryBankName(number, 1);
                        }
                    }, 300);
                }
            }
        }
    }

}
