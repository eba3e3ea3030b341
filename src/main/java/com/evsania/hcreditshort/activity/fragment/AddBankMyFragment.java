/*
 * Runs the screen for binding or changing the user's bank card. The card number is typed or
 * scanned by OCR, the bank is looked up from that number or picked from a list, and a province and
 * city are picked before submitting. Taps go through onClick to the pickers, the camera permission
 * flow and submitBankInfo. Network replies come back through handleMessage, which either records a
 * lookup error or stores the card locally and closes the page. The fields cardNumber, bankCode,
 * province and city are shared by the pickers, the lookup reply and the submit step, and a
 * recorded lookup error blocks further lookups and submits until the card number changes.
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
import com.evsania.hcreditshort.activity.BankORCResultActivity;
import com.evsania.hcreditshort.activity.VerifyActivity;
import com.evsania.hcreditshort.activity.WebActivity;
import com.evsania.hcreditshort.activity.adapter.BankSuperAdapter;
import com.evsania.hcreditshort.api.bank.data.BankInfoResult;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.business.bank.BankApi;
import com.evsania.hcreditshort.dao.AreaRecord;
import com.evsania.hcreditshort.dao.BankRecord;
import com.evsania.hcreditshort.dao.BankUserRrecord;
import com.evsania.hcreditshort.helper.AddSpaceTextWatcher;
import com.evsania.hcreditshort.helper.FullyGridLayoutManager;
import com.evsania.hcreditshort.helper.PermissionHelper;
import com.evsania.hcreditshort.model.UserInfo;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;
import com.evsania.hcreditshort.platform.util.ListUtils;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.net.base.ResultItem;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.AreaBankLookup;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.view.BankPickerDialog;
import com.evsania.hcreditshort.view.CityPickerDialog;
import com.evsania.hcreditshort.view.ClearEditText;
import com.evsania.hcreditshort.view.ConfirmDialog;
import com.turui.bank.ocr.CaptureActivity;
import com.ui.card.TRCardScan;

import java.util.List;

/**
 * 描述：绑定/修改银行卡fragment
 */
public class AddBankMyFragment extends BasicFragment implements View.OnClickListener {
    /**
     * Set on the first onCreateView and used for dialogs, keyboard hiding, intents and finishing
     * the page.
     */
    private Activity activity;
    /**
     * Inflated once and reused on later onCreateView calls, so widget text and listeners survive
     * when the fragment's view is recreated.
     */
    private View rootView;
    private BankApi bankService;
    /**
     * Built lazily when the camera permission is permanently denied; onResume dismisses it once
     * the permission has been granted.
     */
    private ConfirmDialog cameraPermissionDialog;

    private ClearEditText cardNumberEdit;// 银行卡号
    private TextView bankNameText;// 银行
    private TextView cityText;// 城市
    private RecyclerView banksRecycler;// 银行图标
    private BankSuperAdapter bankAdapter;
    /**
     * First stored record for the current account, or null; when it is non-null, a successful
     * submit updates the record instead of saving a new one.
     */
    private BankUserRrecord savedBankRecord;// 保存的银行卡信息
    private List<BankRecord> bankRecords;// 银行列表数据
    private BankPickerDialog bankPicker;// 开户行列表
    private CityPickerDialog cityPicker;// 开户省市

    private List<AreaRecord> provinceAreas;// 省级列表
    private List<AreaRecord> cityAreas;// 市级列表
    private TextView saveButton;// 保存按钮
    /**
     * The original* values are snapshots of the saved card taken in loadSavedBankRecord; they stay
     * empty when nothing is saved, and then the change listeners never enable the save button.
     * startTime is taken in initData and sent with the submit as starttime.
     */
    private String startTime, originalBankName = "", originalCardNumber = "", originalCity = "";
    /**
     * cardNumber holds the number last loaded, scanned or queried, and the edit text is compared
     * against it; bankCode comes from the picker or a lookup, and province and city hold codes
     * from the city picker.
     */
    private String bankName, cardNumber, bankCode, province, city;
    /**
     * Sent with every submit and stored in the local record; nothing in this class changes it.
     */
    private int bankType = 1;
    /**
     * Becomes true only after a successful submit reply; finishPage reads it to pick its exit
     * path.
     */
    private boolean cardInfoSaved;
    /**
     * Started in startOcrScan and handed to the capture screen as the "engine" extra.
     */
    private TRECAPIImpl ocrEngine = new TRECAPIImpl();
    /**
     * Read from the "from" intent extra: 0 selects the add title, and 2 adds extra navigation
     * after saving and on leaving.
     */
    private int fromType = -1;// 记录从哪个页面进入当前页面
    /**
     * -1 means no pending error; the code sets 1 for a bank not in the adapter, 2 for cardType 2
     * or the OCR class "贷记卡", and 3 for a lookup reply whose retcode is not 200.
     */
    private int errorCode = -1;
    private String errorMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view only on the first call. Later calls detach the cached rootView from its
        // old parent, because a view with a parent cannot be attached again.
        if (rootView == null) {
            activity = getActivity();
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_add_bank_my, null);
            logEvent("P00031");
            // initData must run first, since initViews reads fromType for the title and needs the
            // bank and area lists.
            initData();
            initViews();
        } else {
            ViewGroup view = (ViewGroup) rootView.getParent();
            if (null != view) view.removeView(rootView);
        }

        return rootView;
    }

    private void initViews() {
        rootView.findViewById(R.id.header_back).setOnClickListener(this);
        TextView textView = (TextView) rootView.findViewById(R.id.header_title);
        if (fromType == 0) {
            textView.setText(R.string.bank_bind_bank_add_title);
        } else {
            textView.setText(R.string.bank_bind_bank_modify_title);
        }
        // 银行卡号
        cardNumberEdit = (ClearEditText) rootView.findViewById(R.id.bank_binding_fragment_card_number);
        // The watcher inserts spaces into the number as the user types. The listener strips them
        // before comparing, so spacing alone never counts as a change.
        AddSpaceTextWatcher spaceTextWatcher = new AddSpaceTextWatcher(cardNumberEdit, 19 + 4);
        spaceTextWatcher.setSpaceType(AddSpaceTextWatcher.SpaceType.defaultType);
        spaceTextWatcher.setOnSpaceTextChangedListener(new AddSpaceTextWatcher.OnSpaceTextChangedListener() {
            @Override
            public void onSpaceTextChanged(String text) {
                if (!StringUtils.isEmpty(text)) text = text.replaceAll(" ", "");
                // The button is enabled only when a saved number exists and the stripped text
                // differs from it; nothing here disables it again.
                if (StringUtils.isEmpty(originalCardNumber) || originalCardNumber.equals(text)) return;
                saveButton.setEnabled(true);
            }
        });
        bankNameText = (TextView) rootView.findViewById(R.id.bank_bind_fragment_picker_bank);
        bankNameText.setOnClickListener(this);
        cityText = (TextView) rootView.findViewById(R.id.bank_bind_fragment_picker_city);
        cityText.setOnClickListener(this);

        // ①打开照相机OCR识别
        rootView.findViewById(R.id.iv_bank_binding_fragment_open_camera).setOnClickListener(this);
        rootView.findViewById(R.id.tv_why_fail).setOnClickListener(this);
        // 保存银行卡信息
        saveButton = (TextView) rootView.findViewById(R.id.bank_bind_fragment_save);
        saveButton.setOnClickListener(this);

        banksRecycler = (RecyclerView) rootView.findViewById(R.id.bank_bind_fragment_banks_recycler);
        // The icon grid is shown only when the adapter has banks; the same adapter later validates
        // bank codes returned by a lookup.
        bankAdapter = new BankSuperAdapter(1);
        if (bankAdapter.getBankCount() > 0) {
            banksRecycler.setVisibility(View.VISIBLE);
            banksRecycler.setLayoutManager(new FullyGridLayoutManager(activity, 3));
            banksRecycler.setAdapter(bankAdapter);
        }

        // Needs the edit text and text views bound above, so it runs after them.
        loadSavedBankRecord();

        // 监听输入键盘上软键盘关闭事件
        cardNumberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                KeyboardUtils.hideKeyboard(activity);
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {// 关闭软键盘
                    checkCardNumber();
                }
                return true;
            }
        });
    }

    private void initData() {
        startTime = String.valueOf(System.currentTimeMillis());
        if (activity.getIntent() != null) {
            fromType = activity.getIntent().getIntExtra("from", -1);
        }

        // Only banks with banktype "1" go into the bank picker.
        bankRecords = BankRecord.find(BankRecord.class, "banktype = ?", "1");

        provinceAreas = AreaRecord.find(AreaRecord.class, "datalevel = ?",
                String.valueOf(1));
        // The city list is preloaded for the first province only; get(0) needs at least one
        // level-1 area, or it throws IndexOutOfBoundsException.
        AreaRecord provinceRecord = provinceAreas.get(0);
        cityAreas = AreaRecord.find(AreaRecord.class, "datalevel = ? and parentcode = ?",
                String.valueOf(2), provinceRecord.areacode);
    }

    // 更新更换银行卡日期
    private void updateBankChangeTime() {
        // Stamps the current user with the current epoch milliseconds and persists the user; it is
        // called only when an existing card is modified.
        UserInfo userInfo = UserContext.getCurrentUser();
        userInfo.setTimeChangeBankNum(System.currentTimeMillis());
        UserContext.persistUser(userInfo);
    }

    /**
     * 提交保存银行卡信息
     */
    private void submitBankInfo() {
        // The checks run in order: no pending error, non-empty number, bank name, city text, then
        // an actual change. The first check that fails shows its toast and stops.
        if (!hasNoPendingError()) return;
        cardNumber = cardNumberEdit.getText().toString().trim();
        if (StringUtils.isEmpty(cardNumber)) {
            showToast(R.string.bank_bind_card_number_hint);
            cardNumberEdit.requestFocus();
        } else {
            bankName = bankNameText.getText().toString();
            if (StringUtils.isEmpty(bankName)) {
                showToast(R.string.bank_bind_card_bank_hint);
            } else if (StringUtils.isEmpty(cityText.getText().toString())) {
                showToast(R.string.bank_bind_card_city_hint);
            } else {
                // The request goes out only when something differs from the saved card. The reply
                // arrives later in handleMessage, which reads the fields set here.
                if (isBankInfoChanged(cardNumber, bankName)) {
                    showLoadingDialog(R.string.base_dialog_text_submit);
                    // Spaces are removed before sending, so the cardNumber field keeps the compact
                    // form that handleMessage stores.
                    cardNumber = cardNumber.replaceAll(" ", "");
                    BankInfoResult bankInfoResult = new BankInfoResult(
                            bankCode, cardNumber, province, city);
                    bankInfoResult.banktype = bankType;
                    bankInfoResult.starttime = startTime;
                    bankInfoResult.endtime = String.valueOf(System.currentTimeMillis());
                    bankService.submitBankInfo(bankInfoResult);
                } else {
                    showToast("该卡已绑定，请重新输入");
                }
            }
        }
    }

    /**
     * 显示银行选择列表
     */
    private void showBankPicker() {
        // Built once with bankRecords. The listener writes the chosen code into the fragment's
        // bankCode field, which the submit and the stored record use.
        if (null == bankPicker) {
            bankPicker = new BankPickerDialog(activity, bankRecords);
            bankPicker.setOnBankPickedListener(new BankPickerDialog.OnBankPickedListener() {
                @Override
                public void onBankPicked(String bankCode, String bankName) {
                    AddBankMyFragment.this.bankCode = bankCode;
                    bankNameText.setText(bankName);
                    // Same rule as the card number listener: the button is enabled only when a
                    // saved bank exists and the name differs from it.
                    if (StringUtils.isEmpty(originalBankName) || originalBankName.equals(bankName))
                        return;
                    saveButton.setEnabled(true);
                }
            });
        }
        // The current bankCode is preselected each time the picker is shown, including a code set
        // by a lookup.
        bankPicker.setSelectedBank(bankCode);
        bankPicker.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 显示省市列表
     */
    private void showCityPicker() {
        // Built once from the preloaded province list and first-province city list.
        if (null == cityPicker) {
            cityPicker = new CityPickerDialog(activity, provinceAreas, cityAreas);
            cityPicker.setTitle(getString(R.string.bank_bind_dialog_city_title));
            cityPicker.setOnCityPickedListener(new CityPickerDialog.OnCityPickedListener() {
                @Override
                public void onCityPicked(String provinceCode, String provinceName, String cityCode, String cityName) {
                    AddBankMyFragment.this.province = provinceCode;
                    // With no city chosen, city becomes "" and the text shows only the province;
                    // the submit then sends an empty city.
                    if (!StringUtils.isEmpty(cityName)) {
                        cityText.setText(provinceName + " " + cityName);
                        city = cityCode;
                    } else {
                        city = "";
                        cityText.setText(provinceName);
                    }
                    // originalCity holds the saved city code, so the check compares codes and not
                    // display names.
                    if (StringUtils.isEmpty(originalCity) || originalCity.equals(city)) return;
                    saveButton.setEnabled(true);
                }
            });
        }
        cityPicker.setSelectedArea(province, city);
        cityPicker.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 载入已保存的银行卡信息
     */
    void loadSavedBankRecord() {
        // Looks up the saved card for the current account; only the first match is used.
        List<BankUserRrecord> records = BankUserRrecord.find(BankUserRrecord.class,
                "accountId = ?", UserContext.getCurrentUser().getAccountId());
        if (null != records && records.size() > 0) savedBankRecord = records.get(0);
        if (savedBankRecord != null) {
            cardNumber = savedBankRecord.bankNumber;
            cardNumberEdit.setText(savedBankRecord.bankNumber);
            bankNameText.setText(savedBankRecord.bankName);

            bankCode = savedBankRecord.bankCode;
            province = savedBankRecord.openProvince;
            city = savedBankRecord.openCity;

            originalBankName = savedBankRecord.bankName;
            originalCardNumber = cardNumber;
            originalCity = savedBankRecord.openCity;

            // Display names are resolved from the stored codes. If both come back blank, the
            // trimmed text is empty, the city view stays unset, and the submit will ask for a
            // city.
            String province_name = AreaBankLookup.getAreaName(savedBankRecord.openProvince);
            String city_name = AreaBankLookup.getAreaName(savedBankRecord.openCity);
            StringBuilder cityBuilder = new StringBuilder(province_name).append(" ").append(city_name);
            if (!StringUtils.isEmpty(cityBuilder.toString().trim())) cityText.setText(cityBuilder.toString());

            // Puts the cursor after the loaded number, clears focus and hides the keyboard, so the
            // prefilled form does not open the keyboard.
            NavigationUtils.moveCursorToEnd(cardNumberEdit);
            cardNumberEdit.clearFocus();
            KeyboardUtils.hideKeyboard(activity);// 隐藏弹出的键盘
        }
    }

    /**
     * Records the error that hasNoPendingError reports while the card number stays the same.
     */
    void setError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Handle typed message.
     *
     * @param msg The message.
     */
    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // For what 805306373, a retcode other than 200 only shows and logs the message. A retcode
        // of 200 stores the card locally, sets the flags and leaves the page.
        if (msg.what == 805306373) {
            DynaCommonResult dyna = (DynaCommonResult) msg.obj;
            if (200 != dyna.retcode) {
                showToast(dyna.msg);
                logEvent("R00024", dyna.msg);
            } else {
                String accountId = UserContext.getCurrentUser().getAccountId();
                // Built from the fields as they are when the reply arrives, so cardNumber here is
                // the space-free number set in submitBankInfo.
                BankUserRrecord bankRecord = new BankUserRrecord(accountId, bankCode,
                        cardNumber, bankName, bankType, province, city);
                // An existing saved record means a modification: it stamps the change time and
                // updates the record. Otherwise a new record is saved.
                if (savedBankRecord != null) {
                    String value = getString(R.string.bank_modify_success);
                    logEvent("R00023", value);
                    showToast(R.string.bank_modify_success);
                    updateBankChangeTime();
                    bankRecord.update();
                } else {
                    String string = getString(R.string.bank_bind_success);
                    logEvent("R00023", string);
                    showToast(R.string.bank_bind_success);
                    bankRecord.save();
                }
                // With fromType 2, the home navigation runs here, and finishPage then also starts
                // the verify screen because cardInfoSaved is true.
                if (fromType == 2) {
                    NavigationUtils.navigateHome(activity, 9);
                }
                // Must be set before finishPage, which reports it back or uses it to choose the
                // verify screen.
                cardInfoSaved = true;
                AppState.bankInfoChanged = true;

                finishPage();
            }
        } else if (msg.what == 805306374) {
            showToast(R.string.base_network_error);
            logEvent("R00024");
        } else if (msg.what == 805306371) {
            DynaCommonResult dynaCommonResult = (DynaCommonResult) msg.obj;
            if (200 == dynaCommonResult.retcode) {
                String bankCode = "";
                int cardType = 1;
                ResultItem resultItem = (ResultItem) dynaCommonResult.data.get("data");
                if (resultItem != null) {
                    bankCode = resultItem.getString("bankcode");
                    cardType = resultItem.getInt("cardType");
                }
                if (cardType == 2) {
                    String message = getString(R.string.bank_card_info_bank_class_tips);
                    setError(2, message);
                    showToast(message);
                    bankNameText.setText("");
                    bankNameText.setHint(R.string.bank_bind_card_bank_hint_tip);
                } else if (!bankAdapter.containsBankCode(bankCode)) {
                    String message = getString(R.string.bank_card_info_bank_code_tips);
                    setError(1, message);
                    showToast(message);
                    bankNameText.setText("");
                    bankNameText.setHint(R.string.bank_bind_card_bank_hint_tip);
                } else {
                    bankNameText.setText(bankAdapter.getBankName(bankCode));
                    this.bankCode = bankCode;
                    // A known bank clears any earlier error, so later submits and lookups go
                    // ahead.
                    setError(-1, null);
                }
            } else {
                showToast(dynaCommonResult.msg);
                // Error 3 keeps this same number blocked until the user edits it.
                setError(3, dynaCommonResult.msg);
            }
        } else if (msg.what == 805306372) {
            showBankPicker();
        }
    }

    /**
     * 检查银行卡号信息是否有变动
     *
     * @return 是否变动
     */
    boolean isBankInfoChanged(String cardNumber, String bankName) {
        // Example: saved bank and city unchanged, with input "6222 0000" and saved "62220000",
        // gives false after the spaces are stripped. When nothing is saved the originals are
        // empty, so any non-empty bank name counts as a change.
        return !originalBankName.equals(bankName) || !originalCity.equals(city) ||
                !cardNumber.replaceAll(" ", "").equals(originalCardNumber);
    }

    /**
     * With fromType 2, a saved card leads on to the verify screen, and either way the activity
     * finishes. Other callers always get RESULT_OK, with an "isSuccess" extra telling whether a
     * card was saved.
     */
    void finishPage() {
        KeyboardUtils.hideKeyboard(activity);// 隐藏弹出的键盘
        if (fromType == 2) {
            if (cardInfoSaved) {
                ActivityNavigator.start(activity, VerifyActivity.class, 10);
                activity.finish();
            } else {
                activity.finish();
            }
        } else {
            Intent intent = new Intent();
            intent.putExtra("isSuccess", cardInfoSaved);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    /**
     * A lookup is sent only when the space-free number differs from the last known cardNumber; the
     * same number opens the bank picker directly. For example, the saved "62220000" left untouched
     * opens the picker, while typing "62221111" updates cardNumber and queries that number.
     */
    void checkCardNumber() {
        if (!hasNoPendingError()) return;
        String changedCardNumber = cardNumberEdit.getText().toString().trim();
        if (StringUtils.isEmpty(changedCardNumber)) {
            showToast(R.string.bank_bind_card_number_hint);// toast提示信息
            cardNumberEdit.requestFocus();
        } else {
            changedCardNumber = changedCardNumber.replaceAll(" ", "");
            if (!changedCardNumber.equals(cardNumber)) {
                cardNumber = changedCardNumber;
                // cardNumber is updated before the query, so repeating the check on an unchanged
                // number opens the picker instead of querying again. The reply is handled in
                // handleMessage.
                bankService.queryBankName(cardNumber, 1);
            } else {
                showBankPicker();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finishPage();
    }

    @Override
    protected void initServices() {
        // bankService must be set before any lookup or submit, since both call it directly.
        bankService = ServiceManager.getService(BankApi.class);
    }

    /**
     * The right button opens the app's settings screen, where the user can grant the camera
     * permission.
     */
    void showCameraPermissionDialog() {
        if (null == cameraPermissionDialog) {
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

    void startOcrScan() {
        // 启动 OCR 引擎并检查其状态
        TStatus engineStatus = ocrEngine.TR_StartUP(activity, ocrEngine.TR_GetEngineTimeKey());
        if (engineStatus == TStatus.TR_TIME_OUT)
            showToast("OCR 引擎过期");
        else if (engineStatus == TStatus.TR_FAIL)
            showToast("OCR 引擎初始化失败");
        else if (engineStatus == TStatus.TR_BUILD_ERR)
            showToast("OCR 引擎绑定失败");

        CaptureActivity.tengineID = TengineID.TIDBANK;
        CaptureActivity.ShowCopyRightTxt = "";

        Intent openCameraIntent = new Intent(activity, CaptureActivity.class);
        openCameraIntent.putExtra("engine", ocrEngine);
        // RESULT_SCAN_BANK_OK serves as both the request code and the expected result code, and
        // onActivityResult checks both.
        startActivityForResult(openCameraIntent, CaptureActivity.RESULT_SCAN_BANK_OK);
    }

    /**
     * 卡号未变且上次校验有错误时提示该错误
     *
     * @return 是否可以继续
     */
    boolean hasNoPendingError() {
        // Example: a lookup set error 1 for "62220000", and the user taps save without editing, so
        // the stored message is shown and false is returned. After the number is edited, the error
        // is cleared and later calls proceed.
        String changedCardNumber = cardNumberEdit.getText().toString().trim().replaceAll(" ", "");
        if (changedCardNumber.equals(cardNumber) && errorCode != -1) {
            showToast(errorMessage);
            return false;
        }
        errorCode = -1;
        errorMessage = "";
        return true;
    }

    /**
     * Receives result from invoked Activity.
     *
     * @param requestCode The request code.
     * @param resultCode  The result code.
     * @param data        The data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without an intent are ignored whatever their codes.
        if (null == data) return;
        // First stage: the scanned CardInfo goes to the result screen under request code 110,
        // whose reply is handled by the next branch.
        if (resultCode == CaptureActivity.RESULT_SCAN_BANK_OK && requestCode == CaptureActivity.RESULT_SCAN_BANK_OK) {
            Intent intent = new Intent(activity, BankORCResultActivity.class);
            intent.putExtra("EXTRA_KEY_RESULT", (CardInfo) data.getSerializableExtra("cardinfo"));
            startActivityForResult(intent, 110);
        } else if (resultCode != TRCardScan.RESULT_GET_CARD_OK &&
                requestCode == 110 && resultCode == Activity.RESULT_OK) {
            // Second stage: the confirmed number, with its spaces removed, goes into the edit
            // text.
            final String bankNumber = data.getStringExtra("bankNumber").replaceAll(" ", "");
            cardNumberEdit.setText(bankNumber);
            NavigationUtils.moveCursorToEnd(cardNumberEdit);

            // A bank class of "贷记卡" is treated like a cardType 2 lookup reply: error 2 is recorded
            // and the bank name is cleared.
            if ("贷记卡".equals(data.getStringExtra("bankClass"))) {
                String message = getString(R.string.bank_card_info_bank_class_tips);
                setError(2, message);
                showToast(message);
                bankNameText.setText("");
                bankNameText.setHint(R.string.bank_bind_card_bank_hint_tip);
            } else {
                // cardNumber is updated at once, and the lookup is posted 300 ms later on the
                // fragment's handler; the reply goes through handleMessage like a typed lookup.
                cardNumber = bankNumber;
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bankService.queryBankName(bankNumber, 1);
                    }
                }, 300);
            }
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.header_back:
                onBackPressed();
                break;
            case R.id.iv_bank_binding_fragment_open_camera:
                KeyboardUtils.hideKeyboard(activity);
                // Without the camera permission, it is requested with code 6, which
                // onRequestPermissionsResult matches; with it, the scan starts at once.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.CAMERA},
                            6);
                } else {
                    startOcrScan();
                }
                break;
            case R.id.bank_bind_fragment_picker_bank:
                KeyboardUtils.hideKeyboard(activity);
                cardNumberEdit.clearFocus();
                // The bank row goes through checkCardNumber, so a changed number triggers a lookup
                // instead of opening the picker.
                checkCardNumber();
                break;
            case R.id.bank_bind_fragment_picker_city:
                KeyboardUtils.hideKeyboard(activity);
                cardNumberEdit.clearFocus();
                showCityPicker();
                break;
            case R.id.bank_bind_fragment_save:
                cardNumberEdit.clearFocus();// 失去焦点
                submitBankInfo();
                break;
            case R.id.tv_why_fail:
                Bundle bundle = new Bundle();
                bundle.putString("title", activity.getString(R.string.h5_help_detail));
                // The help URL is read from SharedPrefs under "faq_bankcard_fail_url" and opened
                // in WebActivity.
                bundle.putString("url", SharedPrefs.getString
                        ("faq_bankcard_fail_url"));
                NavigationUtils.startActivity(activity, WebActivity.class, bundle, false);
                break;

            default:
                break;
        }
    }

    /**
     * 判断权限是否被开启
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 6) {
            // An empty grantResults array produces no action for request code 6.
            if (grantResults.length != 0) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // This repeats until the permission is granted or becomes permanently denied.
                    boolean permanentlyDenied = PermissionHelper.isPermanentlyDenied(
                            activity, permissions[0]);
                    // When the permission is permanently denied, the dialog offers app settings; otherwise
                    // permission is requested again.
                    if (permanentlyDenied) {
                        showCameraPermissionDialog();
                    } else {
                        ActivityCompat.requestPermissions(activity, new String[]{
                                Manifest.permission.CAMERA}, 6);
                    }
                } else {// 获取到权限
                    startOcrScan();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the user comes back from settings with the camera permission granted, the
        // still-showing dialog is dismissed.
        if (null != cameraPermissionDialog && cameraPermissionDialog.isShowing() &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            cameraPermissionDialog.dismiss();
        }
    }
}
