/*
 * Collects a user's home area and address, work area and address, company name and company phone,
 * validates them and submits them through AddressSubmitService. The same values are also written
 * into AddressUserRecord rows stored on the device. On creation the fragment loads area lists for
 * the picker, binds the views, and fills the form from stored records and any server-side error
 * details for step 2. It then checks location settings and permission before starting
 * DeviceService. Each area pick sets a code plus an is-city flag for the section that pickerType
 * names, and saveAddressRecords turns these into area, city and province codes. The submit result
 * arrives later in handleMessage, which saves the records and navigates on success.
 */
package com.evsania.hcreditshort.activity.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.ArchivesActivity;
import com.evsania.hcreditshort.activity.WebActivity;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.api.request.address.SaveAddressRequest;
import com.evsania.hcreditshort.business.address.AddressSubmitService;
import com.evsania.hcreditshort.dao.AddressUserRecord;
import com.evsania.hcreditshort.dao.AreaRecord;
import com.evsania.hcreditshort.dao.GpsStatusRecord;
import com.evsania.hcreditshort.helper.EditTextWatcher;
import com.evsania.hcreditshort.helper.ErrorInfoManager;
import com.evsania.hcreditshort.helper.PermissionHelper;
import com.evsania.hcreditshort.model.ErrorDetailInfo;
import com.evsania.hcreditshort.model.ErrorInfo;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;
import com.evsania.hcreditshort.platform.util.ListUtils;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.service.DeviceService;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.AreaBankLookup;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.view.AreaPickerDialog;
import com.evsania.hcreditshort.view.ConfirmDialog;
import com.evsania.hcreditshort.view.OpenAccountFlagLinearLayout;
import com.evsania.hcreditshort.view.PhoneInputPopup;
import com.evsania.hcreditshort.view.TwoButtonDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 基础信息Fragment
 */
public class BasicInfoFragment extends BasicFragment implements View
        .OnClickListener {

    /**
     * Message code for deferred cursor moves. FieldFocusListener sends it with field type 1, 2 or
     * 3, and handleMessage moves the cursor to the end of the matching field.
     */
    private final int focusMessageWhat = 7777;

    //开户进度标识
    private OpenAccountFlagLinearLayout flagLayout;

    //居住城市选项
    private TextView liveCityPicker;

    //家庭住址
    private EditText myAddressEdt;

    //工作城市选项
    private TextView workCityPicker;

    //公司地址
    private EditText myWorkAddressEdt;

    //公司名称
    private EditText companyNameEdt;

    //单位电话
    private TextView companyPhoneTv;


    /**
     * These saved values hold what restoreAddresses loaded from stored records. They start empty
     * so that isFormChanged can compare them with equals when nothing was stored, and
     * restoreInputValues uses the address and company name ones to refill the inputs.
     */
    private String savedLiveCity = "";
    private String savedHomeAddress = "";

    private String savedWorkCity = "";
    private String savedWorkAddress = "";

    private String savedCompanyName = "";
    private String savedCompanyPhone = "";

    /**
     * The three phone inputs belong to the most recent PhoneInputPopup. They stay null until
     * showPhonePopup has run once, which is why restoreAddresses checks them before writing.
     */
    private EditText areaEt;//区号
    private EditText numEt;//电话号码
    private EditText extEt;//分机号码


    private View rootView;

    private Activity activity;

    //居住地地址
    private LinearLayout myAddressLayout;
    //工作地地址
    private LinearLayout myWorkAddressLayout;
    //顶部的分隔线
    private View topView;
    //底部的分隔线
    private View bottomView;
    //居住地错误提示
    private TextView liveCityError;
    //工作地错误提示
    private TextView workCityError;
    //单位信息错误提示
    private TextView companyNameError;
    //record
    private List<AddressUserRecord> addressRecords;

    //居住地区域CODE
    private String liveCityCode;
    //工作地区域CODE
    private String workCityCode;
    //选择框
    private AreaPickerDialog areaPicker;

    /**
     * loadCityList and loadDistrictList keep these list instances and clear and refill them
     * instead of replacing them, so a list handed to the picker stays the same object.
     */
    private List<AreaRecord> provinceList;
    private List<AreaRecord> cityList;
    private List<AreaRecord> districtList;

    /**
     * Window attributes used to dim the activity while the phone popup is open; they are restored
     * when the popup is dismissed.
     */
    private WindowManager.LayoutParams windowParams;

    /**
     * True when liveCityCode is a city-level code, or a province-level one, rather than a
     * district. It is set by the picker callback or by restoreAddresses and read by
     * saveAddressRecords.
     */
    private boolean homeCodeIsCity = false;

    /**
     * Same meaning as homeCodeIsCity, but for workCityCode.
     */
    private boolean workCodeIsCity = false;

    /**
     * Both dialogs are created on first show and then reused. onResume checks whether they are
     * still showing to decide whether to continue the location flow.
     */
    private TwoButtonDialog locationDialog;

    private ConfirmDialog gpsPermissionDialog;

    /**
     * Assigned in initServices. submitAddress answers later through handleMessage.
     */
    private AddressSubmitService addressService;


    //pickerType 1 为居住信息，2为工作信息
    private int pickerType = 1;

    /**
     * Handles the submit outcome and the deferred cursor moves. The first result code carries a
     * DynaCommonResult, and only retcode 200 persists addressRecords and marks step 2 finished;
     * any other retcode toasts its msg. The second result code only shows the generic server error
     * toast.
     */
    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1073741825) {
            DynaCommonResult result = (DynaCommonResult) msg.obj;
            if (200 == result.retcode) {
                showToast(R.string.basic_personal_fragment_save_success);
                // Records are written to storage only here, after the server accepted them. A
                // failed submit therefore leaves stored rows unchanged, even though
                // saveAddressRecords already edited the in-memory list.
                AddressUserRecord.saveInTx(addressRecords);
                logEvent("R00005");

                // hasStatus holds whatever finishStep(2) returns. Together with the from value, it
                // decides below whether the archives screen opens.
                boolean hasStatus = flagLayout.finishStep(2);
                int homeStatus = SharedPrefs.getInt("home_status");
                // Example: from 3 with hasStatus false goes home with 5 and then opens the
                // archives screen with 14. From 2 goes home only when resubmit is set or
                // home_status is 5, and never opens archives in this method.
                if (flagLayout.getFrom() == 3 || AppState
                        .resubmit || homeStatus == 5) {
                    NavigationUtils.navigateHome(activity, 5);
                    if (!hasStatus && flagLayout.getFrom() != 2) {
                        ActivityNavigator.start(activity,
                                ArchivesActivity.class, 14);
                    }
                }

                // For from 1 with step 2 not fully done, the archives screen is opened here,
                // unless the branch above has opened it. The activity is finished on every
                // success path.
                if (!hasStatus && flagLayout.getFrom() == 1 && !AppState.resubmit
                        && homeStatus != 5) {
                    ActivityNavigator.start(activity,
                            ArchivesActivity.class, 14);
                }
                // Reached on every retcode 200 path, after any navigation started above.
                activity.finish();
            } else {
                // The server's own msg text is shown and logged with the failure event.
                String msgTip = result.msg;
                showToast(msgTip);
                logEvent("R00006", msgTip);
            }
        } else if (msg.what == 1073741826) {
            showToast(R.string.base_server_error_tip);
            logEvent("R00006");
        } else if (msg.what == focusMessageWhat && msg.obj != null && msg.obj instanceof
                Integer) {
            int fieldType = (int) msg.obj;
            if (fieldType == 1) {
                NavigationUtils.moveCursorToEnd(myAddressEdt);
            } else if (fieldType == 2) {
                NavigationUtils.moveCursorToEnd(myWorkAddressEdt);
            } else if (fieldType == 3) {
                NavigationUtils.moveCursorToEnd(companyNameEdt);
            }
        }
    }

    /**
     * codeIsCity is true when areaCode is not a district. In that case it is the city code, or
     * the province code when there is no city. saveAddressRecords relies on this flag to decide
     * whether the code has to be walked up one level to reach the city record.
     */
    private void saveSelectedArea(String areaCode, boolean codeIsCity) {
        // pickerType is set by showAreaPicker before the picker opens, so the selection lands in
        // the section the user tapped. Each section's pick is logged under its own event together
        // with the chosen code.
        if (pickerType == 1) {
            liveCityCode = areaCode;
            homeCodeIsCity = codeIsCity;
            StatisticsUtils.addRecord("E00018", areaCode);
        } else {
            workCityCode = areaCode;
            workCodeIsCity = codeIsCity;
            StatisticsUtils.addRecord("E00019", areaCode);
        }
    }

    /**
     * Fills cityList with level-2 areas whose parentcode is provinceCode. An unknown province code
     * leaves the list empty.
     */
    private void loadCityList(String provinceCode) {
        if (cityList == null) {
            cityList = new ArrayList<>();
        }
        cityList.clear();
        List<AreaRecord> temp = AreaRecord.find(AreaRecord.class, "datalevel = ? and " +
                "parentcode = ?", String.valueOf(2), provinceCode);
        cityList.addAll(temp);
    }

    /**
     * Works like loadCityList, but for level-3 districts under parentCode.
     */
    private void loadDistrictList(String parentCode) {
        if (districtList == null) {
            districtList = new ArrayList<>();
        }
        districtList.clear();
        List<AreaRecord> temp = AreaRecord.find(AreaRecord.class, "datalevel = ? and " +
                "parentcode = ?", String.valueOf(3), parentCode);
        districtList.addAll(temp);
    }

    /**
     * Loads every level-1 province, then the cities of the first province and the districts of
     * that province's first city, as the picker's starting columns. It reads the first entry of
     * each list, and it needs activity to be set because initAreaPicker builds the dialog from
     * these lists.
     */
    private void loadProvinceList() {
        provinceList = AreaRecord.find(AreaRecord.class, "datalevel = ?", String.valueOf
                (1));
        loadCityList(provinceList.get(0).areacode);
        loadDistrictList(cityList.get(0).areacode);

        initAreaPicker();
    }

    /**
     * Binds views and click listeners. Each address and company EditText gets an empty tag first,
     * because submitForm and the focus listener call getTag().toString() on it.
     */
    private void initViews() {
        rootView.findViewById(R.id.header_back).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.header_title)).setText(R.string
                .basic_personal_fragment_title);
        flagLayout = (OpenAccountFlagLinearLayout) rootView.findViewById(R.id.open_flag_view);
        rootView.findViewById(R.id.tv_basic_fragment_correct_write).setOnClickListener(this);

        liveCityPicker = (TextView) rootView.findViewById(R.id.basic_fragment_live_city_picker);
        liveCityPicker.setOnClickListener(this);
        myAddressEdt = (EditText) rootView.findViewById(R.id.basic_fragment_my_address);
        // The tag holds the raw trimmed input while the visible text may be formatted, so
        // validation and change detection read the tag.
        myAddressEdt.setTag("");
        myAddressEdt.addTextChangedListener(new EditTextWatcher(myAddressEdt));
        myAddressEdt.setOnFocusChangeListener(new FieldFocusListener(1));

        workCityPicker = (TextView) rootView.findViewById(R.id.basic_fragment_my_work_city_picker);
        workCityPicker.setOnClickListener(this);
        myWorkAddressEdt = (EditText) rootView.findViewById(R.id.basic_fragment_my_work_address);
        myWorkAddressEdt.setTag("");
        myWorkAddressEdt.addTextChangedListener(new EditTextWatcher(myWorkAddressEdt));
        myWorkAddressEdt.setOnFocusChangeListener(new FieldFocusListener(2));

        companyNameEdt = (EditText) rootView.findViewById(R.id.basic_fragment_company_name);
        companyNameEdt.setTag("");
        companyNameEdt.addTextChangedListener(new EditTextWatcher(companyNameEdt));
        companyNameEdt.setOnFocusChangeListener(new FieldFocusListener(3));

        companyPhoneTv = (TextView) rootView.findViewById(R.id.basic_fragment_company_phone);
        companyPhoneTv.setOnClickListener(this);

        myAddressLayout = (LinearLayout) rootView.findViewById(R.id
                .base_info_fragment_my_address_layout);
        myWorkAddressLayout = (LinearLayout) rootView.findViewById(R.id
                .base_info_fragment_my_work_address_layout);
        topView = rootView.findViewById(R.id.view_divider_work);
        bottomView = rootView.findViewById(R.id.view_divider_company);
        liveCityError = (TextView) rootView.findViewById(R.id.tv_home_adress_tips_view);
        workCityError = (TextView) rootView.findViewById(R.id.tv_company_adress_tips_view);
        companyNameError = (TextView) rootView.findViewById(R.id.tv_company_name_tips_view);
        rootView.findViewById(R.id.base_info_fragment_save).setOnClickListener(this);

        KeyboardUtils.hideKeyboard(activity);
    }

    /**
     * Stores the raw value in the tag before showing the formatted form. This keeps the same
     * tag/text split that FieldFocusListener maintains.
     */
    private void setInputText(EditText input, String value) {
        input.setTag(value);
        input.setText(NavigationUtils.formatText(value, input));
    }

    /**
     * Validates the home, work and company sections independently, so each section gets its own
     * tip in a single pass, and submits only when all three pass. Section order matters: the work
     * section sets bottomView, and showCompanyError then derives bottomView again from the work
     * tip's visibility.
     */
    private void submitForm() {
        ArrayList<String> errors = new ArrayList<>();
        boolean homeError = false;
        boolean workError = false;
        boolean companyError = false;

        int errType = 0;

        // The picker text is non-empty only after a pick or a restore, so its emptiness stands for
        // a missing area selection.
        String liveCity = liveCityPicker.getText().toString();
        if (StringUtils.isEmpty(liveCity)) {
            homeError = true;
            errors.add("请选择居住地址");
        }

        // The address is read from the tag, which holds the raw trimmed text. Fewer than 5
        // characters fails: "No.1" has 4 characters and fails, while "No. 12" has 6 and passes.
        String address = myAddressEdt.getTag().toString().trim();
        if (StringUtils.isEmpty(address) || address.length() < 5) {
            homeError = true;
            errors.add("请填写详细居住地址");
        }

        // topView is shown when the home section passes and hidden while the home tip is visible.
        if (!homeError) {
            hideHomeTip();
            topView.setVisibility(View.VISIBLE);
        } else {
            StringBuilder sb = new StringBuilder();
            // When both home checks fail, the area-selection message is shown; when only one
            // fails, its own message is shown.
            if (errors.size() == 2) {
                sb.append("请选择居住地址");
            } else {
                sb.append(errors.get(0));
            }
            showHomeAddressError(sb.toString(), true);
            topView.setVisibility(View.GONE);
        }

        errors.clear();
        String workCity = workCityPicker.getText().toString();
        if (StringUtils.isEmpty(workCity)) {
            workError = true;
            errors.add("请选择工作地址");
        }

        String workAddress = myWorkAddressEdt.getTag().toString().trim();
        if (StringUtils.isEmpty(workAddress) || workAddress.length() < 5) {
            workError = true;
            errors.add("请填写详细工作地址");
        }

        // bottomView follows the work tip in the same way topView follows the home tip.
        if (!workError) {
            hideWorkTip();
            bottomView.setVisibility(View.VISIBLE);
        } else {
            StringBuilder sb = new StringBuilder();
            if (errors.size() == 2) {
                sb.append("请选择工作地址");
            } else {
                sb.append(errors.get(0));
            }
            showWorkAddressError(sb.toString(), true);
            bottomView.setVisibility(View.GONE);
        }

        errors.clear();

        // The company name needs at least 3 characters after trimming. errType 1 colors only the
        // name field and errType 2 only the phone field.
        String companyName = companyNameEdt.getTag().toString().trim();
        if (StringUtils.isEmpty(companyName) || companyName.length() < 3) {
            companyError = true;
            errType = 1;
            errors.add(getString(R.string.basic_personal_fragment_company_error));
        }

        String tel = companyPhoneTv.getText().toString().trim();

        // The phone text stays empty until validatePhone writes it or restoreAddresses loads it,
        // so emptiness is the only check made here.
        if (StringUtils.isEmpty(tel)) {
            companyError = true;
            errType = 2;
            errors.add(getString(R.string.basic_personal_fragment_telphone_error));
        }

        if (!companyError) {
            hideCompanyTip();
        } else {
            StringBuilder sb = new StringBuilder();
            // When both company checks fail, errType is reset to 0, which colors both fields.
            // Example: the name "AB" with an empty phone gives type 0 and the combined message.
            if (errors.size() == 2) {
                errType = 0;
                sb.append("请填写工作单位名称和工作单位电话");
            } else {
                sb.append(errors.get(0));
            }
            showCompanyError(sb.toString(), true, errType);

        }

        if (!homeError && !workError && !companyError) {

            // When step 2 already has status 3 and no field differs from the values loaded at
            // start, nothing is submitted. isFormChanged returns true whenever
            // AppState.resubmit is set, which forces a submit.
            if (flagLayout.getStepStatus(2) == 3 && !isFormChanged(liveCity, address, workCity,
                    workAddress, companyName, tel)) {
                showToast(R.string.base_not_modify_tips);
            } else {
                // The request carries the selection codes exactly as picked: a district code, or a
                // city or province code when the is-city flag is set. The split into city and
                // province happens only for the local records.
                SaveAddressRequest request = new SaveAddressRequest(liveCityCode,
                        address, workCityCode, workAddress);
                request.companyName = companyName;
                // tel has the form area-number or area-number-extension, as written by
                // validatePhone or restoreAddresses, so parts has 2 or 3 entries. Example:
                // "0755-12345678-801" gives zone "0755", phone "12345678" and ext "801".
                String[] parts = tel.split("-");
                request.companyZone = parts[0];
                request.companyPhone = parts[1];
                if (parts.length > 2) {
                    request.companyExt = parts[2];
                }

                // The in-memory records are updated before the request is sent so that
                // handleMessage can save them unchanged on success.
                saveAddressRecords(address, workAddress, companyName, tel);
                showLoadingDialog(R.string.base_dialog_text_submit);
                addressService.submitAddress(request);
            }
        }
    }

    //校验电话号码
    private boolean validatePhone() {
        // Checks the popup fields in the order area, number, extension, and stops at the first
        // failure with a toast and focus on that field. The area code must have 3 to 4 characters
        // and the number 7 to 8, while the extension is unchecked. Example: "010" with "1234567"
        // and no extension writes "010-1234567" to companyPhoneTv and returns true.
        boolean validate = false;
        String areaStr = areaEt.getText().toString().trim();
        if (StringUtils.isEmpty(areaStr)) {
            showToast(R.string.basic_personal_fragment_company_phone_are_null);
            areaEt.requestFocus();
        } else {
            if (areaStr.length() <= 4 && areaStr.length() >= 3) {

                String numStr = numEt.getText().toString().trim();

                if (StringUtils.isEmpty(numStr)) {
                    showToast(R.string.basic_personal_fragment_company_phone_number_null);
                    numEt.requestFocus();
                } else {
                    if (numStr.length() >= 7 && numStr.length() <= 8) {

                        String extStr = extEt.getText().toString().trim();

                        if (StringUtils.isEmpty(extStr)) {
                            companyPhoneTv.setText(areaStr + "-" + numStr);
                        } else {
                            companyPhoneTv.setText(areaStr + "-" + numStr + "-" + extStr);
                        }

                        validate = true;
                    } else {
                        showToast(R.string.basic_personal_fragment_company_phone_number_null);
                        numEt.requestFocus();
                    }
                }
            } else {
                showToast(R.string.basic_personal_fragment_company_phone_are_null);
                areaEt.requestFocus();
            }
        }
        return validate;
    }

    //显示电话输入框
    private void showPhonePopup() {
        // Shows the phone popup at the bottom of the screen and dims the window to 0.7 alpha until
        // the popup is dismissed. It keeps references to the popup's three inputs for
        // validatePhone.
        final PhoneInputPopup popup = new PhoneInputPopup(activity);
        View anchor = activity.findViewById(R.id.basic_info_root);
        popup.showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // The attributes are fetched again on dismiss as well, so each change starts from the
        // window's current attributes.
        windowParams = activity.getWindow().getAttributes();
        windowParams.alpha = 0.7f;
        activity.getWindow().setAttributes(windowParams);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                KeyboardUtils.hideKeyboard(activity);
                windowParams = activity.getWindow().getAttributes();
                windowParams.alpha = 1f;
                activity.getWindow().setAttributes(windowParams);
            }
        });
        areaEt = popup.getAreaInput();
        numEt = popup.getNumberInput();
        extEt = popup.getExtInput();
        // The popup closes only when validatePhone succeeds. Otherwise it stays open with the
        // failing field focused.
        popup.setOnConfirmListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (validatePhone()) {
                    clearInputFocus();
                    // The tag is the error type that showCompanyError stored. Only a phone-only
                    // error, type 2, is hidden here; a name error still applies after a valid
                    // phone is entered.
                    Object tag = companyNameError.getTag();
                    if (tag != null && tag instanceof Integer && ((Integer) tag == 2)) {
                        companyNameError.setVisibility(View.GONE);
                    }

                    companyPhoneTv.setTextColor(getResources().getColor(R.color
                            .black_general_title));
                    popup.dismiss();
                }
            }
        });
        // Prefills the popup from the current phone text, split on "-", so editing starts from the
        // last value.
        String tel = companyPhoneTv.getText().toString();
        if (!StringUtils.isEmpty(tel)) {
            String[] parts = tel.split("-");

            areaEt.setText(parts[0]);
            numEt.setText(parts[1]);
            if (parts.length > 2) {
                extEt.setText(parts[2]);
            }
        }
    }

    //初始化Picker
    private void initAreaPicker() {
        // The picker is created only once. Its listener reads pickerType at selection time, so one
        // dialog serves both the home and the work section.
        if (areaPicker == null) {
            areaPicker = new AreaPickerDialog(activity, provinceList, cityList,
                    districtList);
            areaPicker.setOnAreaSelectListener(new AreaPickerDialog.AreaSelectListener() {
                @Override
                public void onAreaSelected(String provinceCode, String provinceName,
                                           String cityCode, String cityName,
                                           String districtCode, String districtName) {

                    boolean codeIsCity;

                    //没有市级时以省级代替
                    if (StringUtils.isEmpty(cityName)) {
                        cityCode = provinceCode;
                    }

                    // Example: a province with no cities and no districts yields districtCode
                    // equal to provinceCode with codeIsCity true. A full three-level pick keeps
                    // the district code with codeIsCity false.
                    if (!StringUtils.isEmpty(districtName)) {
                        codeIsCity = false;
                    } else {
                        //没有区级时以市级代替
                        codeIsCity = true;
                        districtCode = cityCode;
                    }


                    saveSelectedArea(districtCode, codeIsCity);

                    // Both branches format the names the same way; they differ only in which
                    // detail layout becomes visible once an area is chosen.
                    if (pickerType == 1) {
                        showAddressText(provinceName, cityName, districtName);
                        myAddressLayout.setVisibility(View.VISIBLE);
                    } else {
                        showAddressText(provinceName, cityName, districtName);
                        myWorkAddressLayout.setVisibility(View.VISIBLE);
                    }

                }
            });

        }
    }

    /**
     * 显示地址
     */
    private void showAddressText(String province, String city, String area) {
        // Joins the province with the non-empty city and district names, separated by single
        // spaces. Example: a province and city with no district gives "province city". The text is
        // written to the picker of the section that pickerType names.
        StringBuffer sb = new StringBuffer(province);
        if (StringUtils.isNotEmpty(city)) {
            sb.append(" ").append(city);
        }
        if (StringUtils.isNotEmpty(area)) {
            sb.append(" ").append(area);
        }
        if (pickerType == 1) {
            liveCityPicker.setText(sb.toString());
        } else {
            workCityPicker.setText(sb.toString());
        }
    }

    /**
     * 读取本地保存的地址信息并显示出来
     */
    void restoreAddresses() {
        // from defaults to 2 when the intent lacks the extra. A status list is applied only when
        // it has exactly 5 entries.
        if (activity.getIntent() != null) {
            int from = activity.getIntent().getIntExtra("from", 2);
            flagLayout.setFrom(from);
            ArrayList<Integer> statusList = activity.getIntent()
                    .getIntegerArrayListExtra("statusList");
            if (statusList != null && statusList.size() == 5) {
                flagLayout.setStatusList(statusList, 2);
            }
        }

        // Records are looked up for the current account. If there are none, the address layouts
        // and tips are hidden and only the location check runs.
        addressRecords = AddressUserRecord.find(AddressUserRecord.class,
                "accountId = ?", UserContext.getCurrentUser().getAccountId());
        int len = addressRecords.size();
        if (len == 0) {
            myAddressLayout.setVisibility(View.GONE);
            myWorkAddressLayout.setVisibility(View.GONE);
            hideAllTips();

            checkLocationPermission();

            return;
        }

        // Each record fills one section. If several records share a type, the last one read wins.
        for (AddressUserRecord record : addressRecords) {
            String provinceName = AreaBankLookup.getAreaName(record.addrprovince);
            String cityName = AreaBankLookup.getAreaName(record.addrcity);
            String areaName = AreaBankLookup.getAreaName(record.addrarea);


            StringBuilder sb = new StringBuilder(provinceName).append(" ").append
                    (cityName).append(" ").append(areaName);

            // Any addrtype other than 1 is treated as the work record, which also carries the
            // company fields.
            if (record.addrtype == 1) {//居住地地址
                liveCityPicker.setText(sb.toString());
                // An empty addrarea means the stored area stops at city level. The city code then
                // becomes the selection code with the is-city flag set, matching what
                // saveAddressRecords writes.
                if (StringUtils.isEmpty(record.addrarea)) {

                    liveCityCode = record.addrcity;
                    homeCodeIsCity = true;
                } else {

                    liveCityCode = record.addrarea;
                }
                // The joined names and address become the baseline that isFormChanged compares
                // against.
                savedLiveCity = sb.toString();
                savedHomeAddress = record.fulladdr;
            } else {
                workCityPicker.setText(sb.toString());
                if (StringUtils.isEmpty(record.addrarea)) {
                    workCityCode = record.addrcity;
                    workCodeIsCity = true;
                } else {
                    workCityCode = record.addrarea;
                }
                savedWorkCity = sb.toString();
                savedWorkAddress = record.fulladdr;


                savedCompanyName = record.companyname;
                // Rebuilds the phone text in the same area-number[-extension] form that
                // validatePhone produces, so isFormChanged compares values of the same shape.
                sb = new StringBuilder(record.companyzone).append("-").append(record
                        .comptelephone);
                if (!StringUtils.isEmpty(record.compextensionnum)) {
                    sb.append("-").append(record.compextensionnum);
                }
                companyPhoneTv.setText(sb.toString());
                savedCompanyPhone = sb.toString();
                // The popup fields exist only after showPhonePopup has run once. On a first load
                // they are null, and showPhonePopup later prefills from companyPhoneTv instead.
                if (areaEt != null) {
                    areaEt.setText(record.companyzone);
                }
                if (numEt != null) {
                    numEt.setText(record.comptelephone);
                }
                if (extEt != null) {
                    extEt.setText(record.compextensionnum == null ? "" : record
                            .compextensionnum);
                }
            }
        }

        // Server-side error details for step 2, if any, are shown as tips; otherwise every tip is
        // hidden.
        ErrorInfo errorInfo = ErrorInfoManager.getInstance().getErrorInfo(2);
        if (errorInfo != null && errorInfo.errorDetails != null) {
            List<ErrorDetailInfo> details = errorInfo.errorDetails;
            showErrorDetails(details);
        } else {
            hideAllTips();
        }

        checkLocationPermission();
    }

    /**
     * 更新本地信息
     */
    void saveAddressRecords(String address, String workAddress, String companyName, String
            tel) {
        // Writes the form into addressRecords without storing it. A district code is kept as
        // addrarea, and its parent area is looked up to give addrcity (its areacode) and
        // addrprovince (its parentcode). Example: district D under city C under province P gives
        // D, C and P. A city code C with the flag set gives an empty addrarea, C and P.
        String accountId = UserContext.getCurrentUser().getAccountId();
        // Only the first two records are inspected when checking for duplicated types.
        if (addressRecords.size() >= 2) {
            //都是居住地地址，保存新填的，修改老的成为单位地址
            if (addressRecords.get(0).addrtype == 1 && addressRecords.get(1).addrtype == 1) {
                addressRecords.get(1).addrtype = 2;
                //都是工作地址，保存新填的，修改老的成为居住地址
            } else if (addressRecords.get(0).addrtype == 2 && addressRecords.get(1).addrtype ==
                    2) {
                addressRecords.get(0).addrtype = 1;
            }
        }

        // With no stored records, two are created: the home record first, then the work record
        // carrying the company fields. As in the loop below, a flagged code is looked up directly
        // and addrarea stays empty.
        if (addressRecords.size() == 0) {
            addressRecords = new ArrayList<AddressUserRecord>();
            AreaRecord item = AreaBankLookup.findArea(homeCodeIsCity ? liveCityCode :
                    AreaBankLookup.getParentCode(liveCityCode));
            AddressUserRecord record = new AddressUserRecord(accountId,
                    homeCodeIsCity ? "" : liveCityCode, item.areacode, item.parentcode, address, 1);
            addressRecords.add(record);

            // As in submitForm, tel splits into zone, number and an optional extension.
            String[] tels = tel.split("-");

            String compzone = tels[0];
            String phone = tels[1];
            String ext = "";
            if (tels.length > 2) {
                ext = tels[2];
            }

            item = AreaBankLookup.findArea(workCodeIsCity ? workCityCode :
                    AreaBankLookup.getParentCode(workCityCode));
            record = new AddressUserRecord(accountId, workCodeIsCity ? "" : workCityCode,
                    item.areacode, item.parentcode, workAddress, 2, compzone, phone, ext,
                    companyName);
            addressRecords.add(record);
        } else {
            AreaRecord item;
            // Each record is updated according to its type, so a record of any other type is left
            // unchanged.
            for (int i = 0; i < addressRecords.size(); i++) {
                if (addressRecords.get(i).addrtype == 1) {
                    if (homeCodeIsCity) {
                        item = AreaBankLookup.findArea(liveCityCode);
                    } else {
                        item = AreaBankLookup.findArea(AreaBankLookup.getParentCode
                                (liveCityCode));
                    }
                    // If findArea finds no area, the record is left as it was.
                    if (item != null) {
                        if (homeCodeIsCity) {
                            addressRecords.get(i).addrarea = "";
                        } else {
                            addressRecords.get(i).addrarea = liveCityCode;
                        }
                        addressRecords.get(i).addrcity = item.areacode;
                        addressRecords.get(i).addrprovince = item.parentcode;
                        addressRecords.get(i).fulladdr = address;
                        addressRecords.get(i).addrtype = 1;
                    }
                } else if (addressRecords.get(i).addrtype == 2) {
                    String[] tels = tel.split("-");

                    String compzone = tels[0];
                    String phone = tels[1];
                    String ext = "";
                    if (tels.length > 2) {
                        ext = tels[2];
                    }

                    if (workCodeIsCity) {
                        item = AreaBankLookup.findArea(workCityCode);
                    } else {
                        item = AreaBankLookup.findArea(AreaBankLookup.getParentCode
                                (workCityCode));
                    }
                    if (item != null) {
                        if (workCodeIsCity) {
                            addressRecords.get(i).addrarea = "";
                        } else {
                            addressRecords.get(i).addrarea = workCityCode;
                        }
                        addressRecords.get(i).addrcity = item.areacode;
                        addressRecords.get(i).addrprovince = item.parentcode;
                        addressRecords.get(i).fulladdr = workAddress;
                        addressRecords.get(i).companyname = companyName;
                        addressRecords.get(i).compextensionnum = ext;
                        addressRecords.get(i).comptelephone = phone;
                        addressRecords.get(i).companyzone = compzone;
                        addressRecords.get(i).addrtype = 2;
                    }
                }
            }
        }
    }

    void hideAllTips() {
        liveCityError.setVisibility(View.GONE);
        workCityError.setVisibility(View.GONE);
        companyNameError.setVisibility(View.GONE);
    }

    void hideHomeTip() {
        liveCityError.setVisibility(View.GONE);
    }

    /**
     * With isError true, the address text and the tip turn red and show the error icon. With
     * false, the tip shows a blue hint with the other icon and the text is black, as used when a
     * field gains focus.
     */
    void showHomeAddressError(String error, boolean isError) {
        if (isError) {
            myAddressEdt.setTextColor(getResources().getColor(R.color.red_general_error));
            liveCityError.setTextColor(getResources().getColor(R.color.red_general_error));
            liveCityError.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R
                    .mipmap.ic_la_cav), null, null, null);
        } else {
            myAddressEdt.setTextColor(getResources().getColor(R.color.black_general_title));
            liveCityError.setTextColor(getResources().getColor(R.color.blue_general_lable));
            liveCityError.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R
                    .mipmap.ic_blue_cav), null, null, null);
        }
        liveCityError.setText(error);
        liveCityError.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike showHomeAddressError, this also hides bottomView while the work tip shows;
     * hideWorkTip shows it again.
     */
    void showWorkAddressError(String error, boolean isError) {
        if (isError) {
            myWorkAddressEdt.setTextColor(getResources().getColor(R.color
                    .red_general_error));
            workCityError.setTextColor(getResources().getColor(R.color.red_general_error));
            workCityError.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable
                    (R.mipmap.ic_la_cav), null, null, null);
        } else {
            myWorkAddressEdt.setTextColor(getResources().getColor(R.color
                    .black_general_title));
            workCityError.setTextColor(getResources().getColor(R.color.blue_general_lable));
            workCityError.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable
                    (R.mipmap.ic_blue_cav), null, null, null);
        }
        bottomView.setVisibility(View.GONE);
        workCityError.setText(error);
        workCityError.setVisibility(View.VISIBLE);
    }

    void hideWorkTip() {
        workCityError.setVisibility(View.GONE);
        bottomView.setVisibility(View.VISIBLE);
    }

    /**
     * type selects what turns red when isError is true: 0 both company fields, 1 the name, 2 the
     * phone. The type is also stored in the tag for the phone popup's confirm handler to read.
     */
    void showCompanyError(String error, boolean isError, int type) {
        if (isError) {
            companyNameError.setTextColor(getResources().getColor(R.color.red_general_error));
            companyNameError.setCompoundDrawablesWithIntrinsicBounds(getResources()
                    .getDrawable(R.mipmap.ic_la_cav), null, null, null);
            if (type == 0) {
                companyNameEdt.setTextColor(getResources().getColor(R.color.red_general_error));
                companyPhoneTv.setTextColor(getResources().getColor(R.color.red_general_error));
            } else if (type == 1) {
                companyNameEdt.setTextColor(getResources().getColor(R.color.red_general_error));
            } else if (type == 2) {
                companyPhoneTv.setTextColor(getResources().getColor(R.color.red_general_error));
            }
        } else {
            companyNameEdt.setTextColor(getResources().getColor(R.color.black_general_title));
            companyPhoneTv.setTextColor(getResources().getColor(R.color.black_general_title));
            companyNameError.setTextColor(getResources().getColor(R.color.blue_general_lable));
            companyNameError.setCompoundDrawablesWithIntrinsicBounds(getResources()
                    .getDrawable(R.mipmap.ic_blue_cav), null, null, null);
        }
        // bottomView is hidden only while the work tip is visible, regardless of the company tip.
        if (workCityError.getVisibility() == View.VISIBLE) {
            bottomView.setVisibility(View.GONE);
        } else {
            bottomView.setVisibility(View.VISIBLE);
        }
        companyNameError.setTag(type);
        companyNameError.setText(error);
        companyNameError.setVisibility(View.VISIBLE);
    }

    void hideCompanyTip() {
        companyNameError.setVisibility(View.GONE);
    }

    /**
     * Codes "1" and "2" show the home and work tips at once. Codes "3" and "4" are collected and
     * shown as a single company tip: both together give type 0 with the name text, and either
     * alone gives type 1 or 2 with its own text. Unknown codes are ignored.
     */
    void showErrorDetails(List<ErrorDetailInfo> details) {
        boolean companyNameError = false, companyPhoneError = false;
        String namTip = "", phoneTip = "";
        for (ErrorDetailInfo info : details) {

            if ("1".equals(info.code)) {
                showHomeAddressError(info.desc, true);
            } else if ("2".equals(info.code)) {
                showWorkAddressError(info.desc, true);
            } else if ("3".equals(info.code)) {
                companyNameError = true;
                namTip = info.desc;
            } else if ("4".equals(info.code)) {
                companyPhoneError = true;
                phoneTip = info.desc;
            }
        }

        if (companyNameError && companyPhoneError) {
            showCompanyError(namTip, true, 0);
        } else if (companyNameError && !companyPhoneError) {
            showCompanyError(namTip, true, 1);
        } else if (!companyNameError && companyPhoneError) {
            showCompanyError(phoneTip, true, 2);
        }
    }

    void clearInputFocus() {
        myAddressEdt.clearFocus();
        myWorkAddressEdt.clearFocus();
        companyNameEdt.clearFocus();
    }

    /**
     * Compares the values about to be submitted with those loaded by restoreAddresses. The
     * resubmit flag also counts as a change.
     */
    boolean isFormChanged(String liveCity, String address, String workCity, String
            workAddress, String companyName, String tel) {
        return !savedLiveCity.equals(liveCity) ||
                !savedHomeAddress.equals(address) ||
                !savedWorkCity.equals(workCity) ||
                !savedWorkAddress.equals(workAddress) ||
                !savedCompanyName.equals(companyName) ||
                !savedCompanyPhone.equals(tel) ||
                AppState.resubmit;
    }

    /**
     * Each fill waits for the next global layout of its field and then removes its listener, so it
     * runs only once. Fields with no saved value are left untouched.
     */
    void restoreInputValues() {
        if (StringUtils.isNotEmpty(savedHomeAddress)) {
            myAddressEdt.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            setInputText(myAddressEdt, savedHomeAddress);
                            myAddressEdt.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        }
                    });
        }

        if (StringUtils.isNotEmpty(savedWorkAddress)) {
            myWorkAddressEdt.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            setInputText(myWorkAddressEdt, savedWorkAddress);
                            myWorkAddressEdt.getViewTreeObserver
                                    ().removeGlobalOnLayoutListener(this);
                        }
                    });
        }

        if (StringUtils.isNotEmpty(savedCompanyName)) {
            companyNameEdt.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            setInputText(companyNameEdt, savedCompanyName);
                            companyNameEdt.getViewTreeObserver
                                    ().removeGlobalOnLayoutListener(this);
                        }
                    });
        }
    }

    /**
     * The left button only closes the dialog. The right one opens the location source settings and
     * falls back to the general settings screen when no activity handles that action; both use
     * request code 111. onResume continues the flow once location is on.
     */
    void showLocationDialog() {
        if (locationDialog == null) {
            locationDialog = new TwoButtonDialog(activity);
            locationDialog.setLeftButton(null, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    locationDialog.dismiss();
                }
            });
            locationDialog.setRightButton(null, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 转到手机设置界面，用户设置GPS
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivityForResult(intent, 111);
                    } catch (ActivityNotFoundException e) {
                        intent.setAction(Settings.ACTION_SETTINGS);
                        startActivityForResult(intent, 111);
                    }
                }
            });
        }
        locationDialog.show();
    }

    /**
     * The button sets waitingGpsSettings before opening the app settings, so onResume knows to
     * check the permission again on return.
     */
    void showGpsDialog() {
        if (gpsPermissionDialog == null) {
            gpsPermissionDialog = new ConfirmDialog(activity);
            gpsPermissionDialog.setMessage(getString(R.string.permission_not_gps_dialog));
            gpsPermissionDialog.setRightButton(getString(R.string.base_set), new View
                    .OnClickListener() {

                @Override
                public void onClick(View v) {
                    waitingGpsSettings = true;
                    Intent intent = NavigationUtils.getAppSettingsIntent(activity);
                    startActivity(intent);
                }
            });
        }
        gpsPermissionDialog.show();
    }

    @Override
    public void onClick(View v) {
        myAddressEdt.clearFocus();
        myWorkAddressEdt.clearFocus();
        companyNameEdt.clearFocus();
        switch (v.getId()) {
            case R.id.header_back:
                onBackPressed();
                break;
            case R.id.tv_basic_fragment_correct_write:
                StatisticsUtils.addRecord("E00024", null);
                Bundle bundle = new Bundle();
                bundle.putString("title", getString(R.string.h5_basicinfo_rule_title));
                bundle.putString("url", SharedPrefs.getString("basicinfo_rule_url"));
                NavigationUtils.startActivity(activity, WebActivity.class, bundle, false);
                break;
            case R.id.basic_fragment_live_city_picker:
                KeyboardUtils.hideKeyboard(activity);
                showAreaPicker(1);
                break;
            case R.id.basic_fragment_my_work_city_picker:
                KeyboardUtils.hideKeyboard(activity);
                showAreaPicker(2);
                break;
            case R.id.basic_fragment_company_phone:
                StatisticsUtils.addRecord("E00045", null);
                showPhonePopup();
                break;
            case R.id.base_info_fragment_save:
                StatisticsUtils.addRecord("E00023", null);
                clearInputFocus();
                submitForm();
                break;
        }
    }

    /**
     * pickerType must be set before the picker shows, because the selection callback and
     * showAddressText read it. The section's current code is passed as the initial selection.
     */
    private void showAreaPicker(int type) {
        pickerType = type;
        if (areaPicker == null) {
            initAreaPicker();
        }
        if (pickerType == 1) {
            areaPicker.setTitle(getString(R.string
                    .basic_personal_fragment_dialog_city_title));
            areaPicker.setSelectedCode(liveCityCode);
        } else {
            areaPicker.setTitle(getString(R.string
                    .basic_personal_fragment_dialog_work_title));
            areaPicker.setSelectedCode(workCityCode);
        }
        areaPicker.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * A from value of 1 or 3 opens the archives screen with 14 before finishing; any other value
     * just finishes.
     */
    void finishOrArchive() {
        if (flagLayout.getFrom() == 1 || flagLayout.getFrom() == 3) {
            ActivityNavigator.start(activity, ArchivesActivity.class, 14);

        }
        activity.finish();
    }

    /**
     * The left button dismisses the dialog and leaves through finishOrArchive; the right button
     * only dismisses it.
     */
    void showExitDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setMessage(getString(R.string.identity_auto_dialog_message));
        dialog.setLeftButton(getString(R.string.identity_auto_dialog_back),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        finishOrArchive();
                    }
                });

        dialog.setRightButton(getString(R.string.identity_auto_dialog_stay_on),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Leaving while step 2 is not done asks for confirmation first.
     */
    @Override
    public void onBackPressed() {
        if (!flagLayout.isStepDone(2)) {
            showExitDialog();
        } else {
            finishOrArchive();
        }
    }

    /**
     * The inflated view is kept and reused. On later calls it is detached from its previous
     * parent, because a view can have only one parent. Setup order matters: activity is needed by
     * the picker built in loadProvinceList, the views must exist before restoreAddresses fills
     * them, and restoreInputValues uses the saved values that restoreAddresses sets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            activity = getActivity();
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_basic_info,
                    null);
            logEvent("P00009");

            loadProvinceList();
            initViews();
            restoreAddresses();
            restoreInputValues();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    /**
     * An empty grantResults array is ignored, and only request code 1, which every location
     * request in this class uses, is handled. A granted permission starts DeviceService.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (grantResults.length != 0) {
            switch (requestCode) {
                case 1:
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        // A permanent denial leads to the app settings dialog.
                        // Any other denial requests the permission again.
                        if (PermissionHelper.isPermanentlyDenied(activity,
                                permissions[0])) {
                            showGpsDialog();
                        } else {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    1);
                        }
                    } else {
                        startDeviceService();
                    }
                    break;
            }
        }
    }

    /**
     * Location services are demanded only while no GPS status upload is recorded for this account.
     * Otherwise the flow goes straight to the permission check and starts DeviceService once the
     * permission is granted.
     */
    void checkLocationPermission() {
        if (!GpsStatusRecord.isUpload(UserContext.getCurrentUser().getAccountId()) &&
                !KeyboardUtils.isLocationEnabled(activity)) {
            showLocationDialog();
        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission
                    .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
            } else {
                startDeviceService();
            }
        }
    }

    void startDeviceService() {
        Intent intent = new Intent(activity, DeviceService.class);
        intent.setAction("com.evsania.hcreditshort.action.device.SERVICE_TYPE");
        intent.putExtra("do_type", 8);
        activity.startService(intent);
    }

    /**
     * Set when the app settings screen is opened from gpsPermissionDialog, and cleared on the next
     * onResume.
     */
    private boolean waitingGpsSettings = false;

    /**
     * Handles two ways of returning from settings. If the location dialog is still showing and
     * location is now enabled, the dialog closes and the permission step runs. If
     * waitingGpsSettings is set, the app settings were visited, so the permission is checked again
     * whatever the dialog state.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (KeyboardUtils.isLocationEnabled(activity)) {
            if (locationDialog != null && locationDialog.isShowing()) {
                locationDialog.dismiss();
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission
                        .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            1);
                } else {
                    startDeviceService();
                }
            }
        }

        if (waitingGpsSettings) {
            if (gpsPermissionDialog != null && gpsPermissionDialog.isShowing()) {
                gpsPermissionDialog.dismiss();
            }
            waitingGpsSettings = false;
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission
                    .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
            } else {
                startDeviceService();
            }
        }
    }

    @Override
    protected void initServices() {
        // Supplies the service whose submitAddress is called from submitForm.
        addressService = ServiceManager.getService(AddressSubmitService.class);
    }

    /**
     * Keeps the tag/text split for one field. On focus it shows the raw tag text with a hint and
     * posts a cursor move; on losing focus it stores the trimmed text in the tag, shows the
     * formatted version and logs it.
     */
    private class FieldFocusListener implements View.OnFocusChangeListener {

        private int fieldType;

        int HOME_ADDR_FIELD = 1;
        int WORK_ADDR_FIELD = 2;
        int COMPANY_NAME_FIELD = 3;

        public FieldFocusListener(int fieldType) {
            this.fieldType = fieldType;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (fieldType == HOME_ADDR_FIELD) {
                    showHomeAddressError(getString(R.string
                            .basic_info_fragment_home_address_tips), false);
                    String homeAddr = myAddressEdt.getTag().toString().trim();
                    // setText replaces the formatted display with the raw text. The cursor move is
                    // posted as a message, and handleMessage carries it out afterwards.
                    myAddressEdt.setText(homeAddr);
                    sendMessage(focusMessageWhat, 1);
                } else if (fieldType == WORK_ADDR_FIELD) {
                    showWorkAddressError(getString(R.string
                            .basic_info_fragment_company_address_tips), false);
                    String workAddr = myWorkAddressEdt.getTag().toString().trim();
                    myWorkAddressEdt.setText(workAddr);
                    sendMessage(focusMessageWhat, 2);
                } else if (fieldType == COMPANY_NAME_FIELD) {
                    // With isError false, type does not affect the colors, but it is still stored
                    // in the tip's tag.
                    showCompanyError(getString(R.string
                            .basic_personal_fragment_company_hint), false, 1);
                    String companyName = companyNameEdt.getTag().toString().trim();
                    companyNameEdt.setText(companyName);
                    sendMessage(focusMessageWhat, 3);
                }
            } else {
                if (fieldType == HOME_ADDR_FIELD) {
                    hideHomeTip();
                    String addr = myAddressEdt.getText().toString().trim();
                    // The tag is written before the text is formatted, because validation and
                    // change detection read the tag.
                    myAddressEdt.setTag(addr);
                    addr = NavigationUtils.formatText(addr, myAddressEdt);
                    myAddressEdt.setText(addr);
                    // The logged value is the formatted display text, not the raw tag.
                    StatisticsUtils.addRecord("E00020", myAddressEdt.getText().toString().trim());
                } else if (fieldType == WORK_ADDR_FIELD) {
                    hideWorkTip();
                    String addr = myWorkAddressEdt.getText().toString().trim();
                    myWorkAddressEdt.setTag(addr);
                    addr = NavigationUtils.formatText(addr, myWorkAddressEdt);
                    myWorkAddressEdt.setText(addr);
                    StatisticsUtils.addRecord("E00021", myWorkAddressEdt.getText().toString().trim());
                } else if (fieldType == COMPANY_NAME_FIELD) {
                    hideCompanyTip();
                    String companyName = companyNameEdt.getText().toString().trim();
                    companyNameEdt.setTag(companyName);
                    companyName = NavigationUtils.formatText(companyName, companyNameEdt);
                    companyNameEdt.setText(companyName);
                    StatisticsUtils.addRecord("E00022", companyNameEdt.getText().toString().trim());
                }
            }
        }
    }
}
