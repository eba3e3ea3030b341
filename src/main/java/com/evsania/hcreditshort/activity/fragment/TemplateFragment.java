/*
 * Shows a five-step loan application checklist (id card, bank, basic info, contacts, video),
 * tracks each step's status and submits the application once every step passes. onResume asks
 * ArchiveModel to check the archive status, and handleMessage turns a status reply carrying a
 * sendSyncList and an error list into per-row statuses, the top banner and the optional
 * open-account row. statusList is the shared record of step progress: it is handed to
 * ArchivesActivity through archiveArgs, copied into AppState and read by the submit checks.
 * Submitting runs checkAndSubmit, which drives location settings, permission and DeviceService
 * first when no location upload is recorded, then asks for confirmation before submitLoanApply.
 * Submission and location results come back to handleMessage, told apart by message code.
 */
package com.evsania.hcreditshort.activity.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.ArchivesActivity;
import com.evsania.hcreditshort.activity.WebActivity;
import com.evsania.hcreditshort.activity.fragment.home.BaseHomeFragment;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.business.archive.ArchiveModel;
import com.evsania.hcreditshort.dao.GpsStatusRecord;
import com.evsania.hcreditshort.helper.ClientInfoBuilder;
import com.evsania.hcreditshort.helper.ErrorInfoManager;
import com.evsania.hcreditshort.helper.PermissionHelper;
import com.evsania.hcreditshort.model.ErrorInfo;
import com.evsania.hcreditshort.model.SendSyncInfo;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.net.base.ResultItem;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.platform.net.http.ApiClient;
import com.evsania.hcreditshort.service.DeviceService;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.DensityUtil;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.utils.ParseUtils;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.view.ConfirmDialog;
import com.evsania.hcreditshort.view.LoadingDialog;
import com.evsania.hcreditshort.view.TemplateItemView;
import com.evsania.hcreditshort.view.TwoButtonDialog;

import java.util.ArrayList;
import java.util.List;

public class TemplateFragment extends BaseHomeFragment implements View.OnClickListener {
    /**
     * The host activity and inflated layout are kept across view recreations, so onCreateView
     * reuses rootView instead of inflating again.
     */
    private Activity activity;
    private View rootView;
    private ArchiveModel archiveModel;

    private ImageView statusIcon;
    private TextView statusText;

    private TemplateItemView idCardItem;
    private TemplateItemView bankItem;
    private TemplateItemView basicItem;
    private TemplateItemView contactItem;
    private TemplateItemView videoItem;

    private TextView agreeCheckbox;
    private TextView agreeText;
    private TextView commitButton;

    private TextView openAccountCheckbox;
    private TextView openAccountAgreeText;
    /**
     * Extras passed to every ArchivesActivity launch, holding "from" = 2 and the statusList
     * object.
     */
    private Bundle archiveArgs;
    /**
     * Per-step slots in fixed order: 0 id card, 1 bank, 2 basic info, 3 contacts, 4 video. Each
     * starts at 0. A reported status 1 sets a slot to 2 and status 2 sets it to 3.
     * checkAllItemsFinished treats 0 and 3 as unfinished, so only a step reported with status 1
     * lets submission continue.
     */
    private ArrayList<Integer> statusList;
    /**
     * Set true when the location message arrives and reset by each showLocationLoading call; the
     * 15-second timeout reads it to decide whether to report failure.
     */
    private boolean locationReceived = false;
    /**
     * Whether the last status reply offered an open-account option; when false, submitLoanApply
     * sends null for it whatever the checkbox shows.
     */
    private boolean openAccountEnabled = true;

    /**
     * Builds SendSyncInfo entries from the reply's "sendSyncList" items. It returns null rather
     * than an empty list when the item is null or the list is missing or empty, so callers must
     * check for null.
     */
    private List<SendSyncInfo> parseSendSyncList(ResultItem resultItem) {
        List<SendSyncInfo> sendSyncList = null;
        if (resultItem != null) {
            List<ResultItem> list = resultItem.getItems("sendSyncList");
            if (list != null && list.size() > 0) {
                sendSyncList = new ArrayList<>();
                for (ResultItem result : list) {
                    SendSyncInfo sendSyncInfo = new SendSyncInfo();
                    sendSyncInfo.code = result.getString("code");
                    sendSyncInfo.name = result.getString("name");
                    sendSyncInfo.desc = result.getString("desc");
                    sendSyncList.add(sendSyncInfo);
                }
            }
        }
        return sendSyncList;
    }

    /**
     * The view is inflated and initialised only on the first call. On later calls the cached
     * rootView is detached from its old parent, because Android will not add a view that already
     * has a parent. initArchiveArgs must run before initViews, since initViews fills statusList.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            activity = getActivity();
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_template, null);
            logEvent("P00012");
            initArchiveArgs();
            initViews();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    /**
     * Wires the header, the five step rows, the agreement text and the open-account row. With no
     * fragment arguments, the header shows a back button and title. With arguments, "hiddenTitlte"
     * set to true hides the whole title bar.
     */
    private void initViews() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            rootView.findViewById(R.id.header_back).setOnClickListener(this);
            ((TextView) rootView.findViewById(R.id.header_title)).setText(R.string.template_fragment_title);
        } else {
            boolean isHidden = bundle.getBoolean("hiddenTitlte", false);
            if (isHidden) {
                rootView.findViewById(R.id.layout_title).setVisibility(View.GONE);
            }
        }

        statusIcon = (ImageView) rootView.findViewById(R.id.iv_top_status);
        statusText = (TextView) rootView.findViewById(R.id.tv_top_status);

        idCardItem = (TemplateItemView) rootView.findViewById(R.id.rl_id_card_item);
        idCardItem.setOnClickListener(this);
        // Each row's tag holds its last reported status as an Integer, which refreshTopStatus
        // unboxes, so only Integers may be stored here. statusList.add(index, 0) on the fresh
        // empty list appends, giving slots 0 to 4 in row order.
        idCardItem.setTag(0);
        statusList.add(0, 0);

        bankItem = (TemplateItemView) rootView.findViewById(R.id.rl_bank_item);
        bankItem.setOnClickListener(this);
        bankItem.setTag(0);
        statusList.add(1, 0);

        basicItem = (TemplateItemView) rootView.findViewById(R.id.rl_basic_item);
        basicItem.setOnClickListener(this);
        basicItem.setTag(0);
        statusList.add(2, 0);

        contactItem = (TemplateItemView) rootView.findViewById(R.id.rl_contact_item);
        contactItem.setOnClickListener(this);
        contactItem.setTag(0);
        statusList.add(3, 0);

        videoItem = (TemplateItemView) rootView.findViewById(R.id.rl_video_item);
        videoItem.setOnClickListener(this);
        videoItem.setTag(0);
        statusList.add(4, 0);

        agreeCheckbox = (TextView) rootView.findViewById(R.id.archive_agree_checkbox);
        agreeCheckbox.setOnClickListener(this);
        agreeText = (TextView) rootView.findViewById(R.id.archive_agree_checkbox_text);
        // Fixed character offsets split the agreement text into three clickable protocol links: 2
        // to 18, 18 to 30, and 30 to the end. The string resource must have at least 30 characters
        // or setSpan throws, and rewording it means rechecking these offsets.
        String templTxt = agreeText.getText().toString();
        SpannableString content = new SpannableString(templTxt);
        content.setSpan(new ProtocolSpan(1), 2, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setSpan(new ProtocolSpan(2), 18, 30, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setSpan(new ProtocolSpan(3), 30, templTxt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreeText.setText(content);
        // LinkMovementMethod is what lets the ClickableSpans respond to taps.
        agreeText.setMovementMethod(LinkMovementMethod.getInstance());

        commitButton = (TextView) rootView.findViewById(R.id.archive_loan_commit);
        commitButton.setOnClickListener(this);

        openAccountCheckbox = (TextView) rootView.findViewById(R.id.tv_cb_open_account_youjie);
        // The tag starts as an empty string and is replaced by the first offered code in
        // handleMessage. submitLoanApply sends the tag text when the option is enabled and ticked.
        // The row stays hidden until a reply offers at least one option.
        openAccountCheckbox.setTag("");
        openAccountCheckbox.setSelected(true);
        openAccountCheckbox.setOnClickListener(this);
        openAccountAgreeText = (TextView) rootView.findViewById(R.id.tv_archive_agree_open_account_youjie);
        openAccountAgreeText.setOnClickListener(this);
        rootView.findViewById(R.id.tv_open_account_youjie_wrap).setVisibility(View.GONE);
        // On screens with density 2 or below, the agreement text is shrunk to size 10.
        if (DensityUtil.getDensity(activity) <= 2) {
            agreeText.setTextSize(10);
        }
    }

    /**
     * Saves the expected amount held by NavigationUtils through ArchiveModel before the
     * application itself is sent.
     */
    private void prepareSubmit() {
        archiveModel.saveExpectAmount(NavigationUtils.getExpectAmount());
    }

    /**
     * Creates a fresh statusList and launch extras for each new view. The bundle is given the same
     * list object, so later slot changes need no second put.
     */
    void initArchiveArgs() {
        archiveArgs = new Bundle();
        statusList = new ArrayList<>();
        archiveArgs.putInt("from", 2);
        archiveArgs.putIntegerArrayList("statusList", statusList);
    }

    /**
     * Dispatches on msg.what. Most branches close the loading dialog first. Each submission
     * failure branch re-enables commitButton, which submitLoanApply disabled.
     */
    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Messages 1610612745 carry a DynaCommonResult. On retcode 200 its "data" item drives the
        // open-account row and the per-step statuses; any other retcode only shows the server
        // message.
        if (msg.what == 1610612745) {
            dismissLoadingDialog();
            dismissProgress();
            DynaCommonResult result = (DynaCommonResult) msg.obj;
            if (result.retcode == 200) {
                ResultItem resultItem = (ResultItem) result.data.get("data");
                List<SendSyncInfo> sendSyncList = parseSendSyncList(resultItem);
                // A non-empty list enables the option and stores the first entry's code in the
                // checkbox tag. A null or empty list disables it, unticks the checkbox and hides
                // the row. Only the first entry is used, for both code and description.
                if (sendSyncList != null && sendSyncList.size() > 0) {
                    openAccountEnabled = true;
                    openAccountCheckbox.setTag(sendSyncList.get(0).code);
                } else {
                    openAccountEnabled = false;
                }
                if (openAccountEnabled) {
                    rootView.findViewById(R.id.tv_open_account_youjie_wrap).setVisibility(View.VISIBLE);
                    openAccountAgreeText.setText(sendSyncList.get(0).desc);
                } else {
                    openAccountCheckbox.setSelected(false);
                    rootView.findViewById(R.id.tv_open_account_youjie_wrap).setVisibility(View.GONE);
                }
                // Error types 1 to 5 map to the rows and to ErrorInfoManager slots 0 to 4; for
                // example, type 3 updates the basic-info row and slot 2. Type 6 goes to slot 5 and
                // only touches the id card row.
                List<ErrorInfo> errorList = ParseUtils.parseErrorList(resultItem);
                if (errorList != null) {
                    for (ErrorInfo info : errorList) {
                        if (info.type == 1) {
                            showIdCardStatus(info);
                            ErrorInfoManager.getInstance().put(0, info);
                        } else if (info.type == 2) {
                            showBankStatus(info);
                            ErrorInfoManager.getInstance().put(1, info);
                        } else if (info.type == 3) {
                            showBasicStatus(info);
                            ErrorInfoManager.getInstance().put(2, info);
                        } else if (info.type == 4) {
                            showContactStatus(info);
                            ErrorInfoManager.getInstance().put(3, info);
                        } else if (info.type == 5) {
                            showVideoStatus(info);
                            ErrorInfoManager.getInstance().put(4, info);
                        } else if (info.type == 6) {
                            // A type 6 entry whose status is not 1 overwrites the id card row and
                            // clears the "live_body_finish" preference. Otherwise it is shown
                            // there only when slot 0 holds an entry with an empty message and this
                            // entry has one. The check sees whatever was put in slot 0 before this
                            // point.
                            if (info.status != 1) {
                                showIdCardStatus(info);
                                SharedPrefs.put("live_body_finish", false);
                            }
                            ErrorInfo temp = ErrorInfoManager.getInstance().getErrorInfo(0);
                            if (temp != null && StringUtils.isEmpty(temp.errorMsg) && !StringUtils.isEmpty(info.errorMsg)) {
                                showIdCardStatus(info);
                            }
                            ErrorInfoManager.getInstance().put(5, info);
                        }
                    }
                    // The banner and the AppState copy are refreshed only when an error list was
                    // parsed. AppState.archiveStatusList then refers to the same list object as
                    // statusList.
                    refreshTopStatus();
                    AppState.archiveStatusList = statusList;
                }
            } else {
                showToast(result.msg);
            }
        } else if (msg.what == 1610612746) {
            dismissLoadingDialog();
            showToast(R.string.base_server_error_tip);
            commitButton.setEnabled(true);
            dismissProgress();
        } else if (msg.what == 1610612741) {
            dismissLoadingDialog();
            DynaCommonResult result = (DynaCommonResult) msg.obj;
            if (result.retcode == 200) {
                SharedPrefs.put("is_modify_for_no_reason", false);
                AppState.archiveStatusList = null;
                AppState.resubmit = false;
                if (AppState.reapplyMode) {
                    AppState.reapplyMode = false;
                }
                logEvent("R00011", result.msg);
                ResultItem tempItem = result.data;
                if (tempItem != null) {
                    ResultItem item = (ResultItem) tempItem.get("data");
                    boolean isMore = item.getBoolean("isMore");
                    if (isMore) {
                        NavigationUtils.navigateHome(activity, 4);
                        activity.finish();
                    } else {
                        NavigationUtils.navigateHome(activity, 4);
                        activity.finish();
                    }
                } else {
                    NavigationUtils.navigateHome(activity, 4);
                    activity.finish();
                }
            } else if (result.retcode == 1260000) {
                logEvent("R00012", result.msg);
                showToast("您的申请已经提交，请耐心等待");
                if (AppState.reapplyMode) {
                    AppState.reapplyMode = false;
                }
                NavigationUtils.navigateHome(activity, 3);
                activity.finish();
            } else {
                logEvent("R00012", result.msg);
                showToast(result.msg);
                commitButton.setEnabled(true);
            }
        } else if (msg.what == 1610612742) {
            dismissLoadingDialog();
            commitButton.setEnabled(true);
            showToast(R.string.base_server_error_tip);
            logEvent("R00012");
        } else if (msg.what == 805306375) {
            DynaCommonResult result = (DynaCommonResult) msg.obj;
            if (result.retcode != 200) {
                Logger.warn(TAG, "-->保存期望金额错误，错误信息：" + result.msg);
            } else {
                Logger.debug(TAG, "-->保存期望金额 --> 成功");
            }
        } else if (msg.what == 805306376) {
            Logger.debug(TAG, "-->保存期望金额 --> 网络或者服务器异常 ");
        } else if (msg.what == -2147483577) { // handle gps location result
            dismissLoadingDialog();
            if (locationLoadingDialog != null && locationLoadingDialog.isShowing()) {
                locationLoadingDialog.dismiss();
            }
            // Marking the location as received keeps the pending 15-second timeout silent; the
            // whole submit check then reruns from the start.
            locationReceived = true;
            checkAndSubmit();
        } else if (msg.what == ApiClient.NO_NETWORK) {
            commitButton.setEnabled(true);
        }
    }

    /**
     * Shows a step result on the id card row and records it in slot 0: status 1 sets the slot to
     * 2, status 2 sets it to 3, and any other status leaves it as it was. A null info only resets
     * the row display to 0, keeping the tag and slot. The isAdded guard skips updates that arrive
     * after the fragment is detached.
     */
    void showIdCardStatus(ErrorInfo info) {
        if (!isAdded()) return;
        if (info != null) {
            idCardItem.setTag(info.status);
            idCardItem.setStatus(info.status, info.errorMsg, false);
            if (info.status == 1) {
                statusList.set(0, 2);
            } else if (info.status == 2) {
                statusList.set(0, 3);
            }
        } else {
            idCardItem.setStatus(0, null, false);
        }
    }

    /**
     * Scans the row tags in order and stops at the first tag that is 2 or 0. A 2 found first gives
     * 1, a 0 found first gives 0, and if neither occurs the result stays 2. Tags [1, 2, 0, 1, 1]
     * stop at index 1 and show the second tip; [1, 0, 2, 1, 1] stop at index 1 with 0 and show the
     * default tip.
     */
    void refreshTopStatus() {
        ArrayList<Integer> tempList = new ArrayList<>();
        tempList.add((int) idCardItem.getTag());
        tempList.add((int) bankItem.getTag());
        tempList.add((int) basicItem.getTag());
        tempList.add((int) contactItem.getTag());
        tempList.add((int) videoItem.getTag());
        int overallStatus = 2;
        for (int tempStatus : tempList) {
            if (tempStatus == 2) {
                overallStatus = 1;
                break;
            } else if (tempStatus == 0) {
                overallStatus = 0;
                break;
            }
        }
        if (overallStatus == 2) {
            statusText.setText(R.string.template_fragment_user_top_tips_1);
            statusIcon.setImageResource(R.mipmap.ic_t_complete);
        } else if (overallStatus == 1) {
            statusText.setText(R.string.template_fragment_user_top_tips_2);
            statusIcon.setImageResource(R.mipmap.ic_dur_poor);
        } else if (overallStatus == 0) {
            statusText.setText(R.string.template_fragment_user_tips);
            statusIcon.setImageResource(R.mipmap.ic_t_ye);
        }
    }

    /**
     * Same rules as showIdCardStatus, for the bank row and slot 1.
     */
    void showBankStatus(ErrorInfo info) {
        if (!isAdded()) return;
        if (info != null) {
            bankItem.setTag(info.status);
            bankItem.setStatus(info.status, info.errorMsg, false);
            if (info.status == 1) {
                statusList.set(1, 2);
            } else if (info.status == 2) {
                statusList.set(1, 3);
            }
        } else {
            bankItem.setStatus(0, null, false);
        }
    }

    /**
     * Each of these dialogs is created on first use and reused afterwards.
     */
    private TwoButtonDialog locationDialog;
    private ConfirmDialog gpsDialog;
    private LoadingDialog locationLoadingDialog;
    /**
     * Set when the user is sent to app settings from gpsDialog. onResume clears it and checks the
     * location permission again.
     */
    private boolean waitingForSettings;

    /**
     * Runs the submit gates in order: all steps finished (each failure shows its own toast),
     * agreement ticked, then a location upload recorded for the current account. Without that
     * record it starts one of three location paths and returns without submitting. The location
     * branch of handleMessage calls back here once a location arrives.
     */
    void checkAndSubmit() {
        if (checkAllItemsFinished()) {
            if (!agreeCheckbox.isSelected()) {
                showToast(R.string.template_fragment_accept_the_agreement_hint);
            } else {
                // a location must be uploaded before the application is submitted
                if (!GpsStatusRecord.isUpload(UserContext.getCurrentUser().getAccountId())) {
                    // With location off, the settings dialog is shown. Without fine location
                    // permission, it is requested with code 1, answered in
                    // onRequestPermissionsResult. Otherwise the location service starts directly.
                    if (!KeyboardUtils.isLocationEnabled(activity)) {
                        showLocationSettingsDialog();
                    } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    } else {
                        startLocationService();
                    }
                    return;
                }

                // Once every gate passes the user must still confirm: only the right button
                // submits, and the left one just closes the dialog.
                final ConfirmDialog dialog = new ConfirmDialog(activity);
                dialog.setMessage(getString(R.string.template_fragment_dialog_tips));
                dialog.setStyle(3);
                dialog.setRightButton(getString(R.string.template_fragment_apply_loan_text), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        submitLoanApply();
                    }
                });
                dialog.setLeftButton(getString(R.string.template_fragment_check_agin_btn), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Same rules as showIdCardStatus, for the basic-info row and slot 2.
     */
    void showBasicStatus(ErrorInfo info) {
        if (!isAdded()) return;
        if (info != null) {
            basicItem.setTag(info.status);
            basicItem.setStatus(info.status, info.errorMsg, false);
            if (info.status == 1) {
                statusList.set(2, 2);
            } else if (info.status == 2) {
                statusList.set(2, 3);
            }
        } else {
            basicItem.setStatus(0, null, false);
        }
    }

    /**
     * Finishes the whole host activity rather than popping this fragment.
     */
    @Override
    public void onBackPressed() {
        activity.finish();
    }

    /**
     * Same rules as showIdCardStatus, for the contacts row and slot 3.
     */
    void showContactStatus(ErrorInfo info) {
        if (!isAdded()) return;
        if (info != null) {
            contactItem.setTag(info.status);
            contactItem.setStatus(info.status, info.errorMsg, false);
            if (info.status == 1) {
                statusList.set(3, 2);
            } else if (info.status == 2) {
                statusList.set(3, 3);
            }
        } else {
            contactItem.setStatus(0, null, false);
        }
    }

    /**
     * archiveModel is obtained here and used by onResume, prepareSubmit and submitLoanApply.
     */
    @Override
    protected void initServices() {
        archiveModel = ServiceManager.getService(ArchiveModel.class);
    }

    /**
     * Same rules as showIdCardStatus, for the video row and slot 4.
     */
    void showVideoStatus(ErrorInfo info) {
        if (!isAdded()) return;
        if (info != null) {
            videoItem.setTag(info.status);
            videoItem.setStatus(info.status, info.errorMsg, false);
            if (info.status == 1) {
                statusList.set(4, 2);
            } else if (info.status == 2) {
                statusList.set(4, 3);
            }
        } else {
            videoItem.setStatus(0, null, false);
        }
    }

    /**
     * Checks the slots in row order and stops at the first unfinished one (0 or 3), showing only
     * that step's toast. For [2, 2, 3, 0, 2] only the basic-info toast appears. It reads slots 0
     * to 4 with get, so statusList must already hold five entries.
     */
    boolean checkAllItemsFinished() {
        if (statusList.get(0) == 0 || statusList.get(0) == 3) {
            showToast(R.string.template_fragment_idcard_unfinished);
            return false;
        }
        if (statusList.get(1) == 0 || statusList.get(1) == 3) {
            showToast(R.string.template_fragment_bank_unfinished);
            return false;
        }
        if (statusList.get(2) == 0 || statusList.get(2) == 3) {
            showToast(R.string.template_fragment_basic_unfinished);
            return false;
        }
        if (statusList.get(3) == 0 || statusList.get(3) == 3) {
            showToast(R.string.template_fragment_contact_unfinished);
            return false;
        }
        if (statusList.get(4) == 0 || statusList.get(4) == 3) {
            showToast(R.string.template_fragment_video_unfinished);
            return false;
        }
        return true;
    }

    /**
     * Saves the expected amount first and shows a loading dialog that cannot be cancelled.
     * commitButton is disabled so a second tap cannot send again until a failure branch re-enables
     * it. The open-account code goes out only when the option was offered and is ticked; otherwise
     * null is sent.
     */
    void submitLoanApply() {
        prepareSubmit();
        setLoadingCancelable(false);
        showLoadingDialog(R.string.base_dialog_text_submit);
        String youjieSendSyncList = null;
        if (openAccountEnabled) {
            if (openAccountCheckbox.isSelected()) {
                youjieSendSyncList = openAccountCheckbox.getTag().toString();
            }
        }
        archiveModel.submitApply("1", youjieSendSyncList, new ClientInfoBuilder(activity).build());
        commitButton.setEnabled(false);
    }

    /**
     * The left button only closes the dialog. The right button opens the location source settings,
     * falling back to the general settings screen if no activity handles that action. The dialog
     * stays open, and onResume closes it once location is on.
     */
    void showLocationSettingsDialog() {
        if (locationDialog == null) {
            locationDialog = new TwoButtonDialog(activity);
            locationDialog.setLeftButton(null, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    locationDialog.dismiss();
                }
            });
            locationDialog.setRightButton(null, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivityForResult(intent, 111);
                    } catch (ActivityNotFoundException e) {
                        intent.setAction(android.provider.Settings.ACTION_SETTINGS);
                        startActivityForResult(intent, 111);
                    }
                }
            });
        }
        locationDialog.show();
    }

    /**
     * Shown when the location permission is permanently denied. Its button opens this app's
     * settings page and sets waitingForSettings, so onResume checks the permission again on
     * return.
     */
    void showGpsSettingsDialog() {
        if (gpsDialog == null) {
            gpsDialog = new ConfirmDialog(activity);
            gpsDialog.setMessage(getString(R.string.permission_not_gps_dialog));
            gpsDialog.setStyle(3);
            gpsDialog.setRightButton(getString(R.string.base_set), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    waitingForSettings = true;
                    Intent intent = NavigationUtils.getAppSettingsIntent(activity);
                    startActivity(intent);
                }
            });
        }
        gpsDialog.show();
    }

    /**
     * The loading dialog is built on first use and cannot be dismissed by touching outside it.
     */
    void showLocationLoading() {
        if (locationLoadingDialog == null) {
            locationLoadingDialog = new LoadingDialog(getHostActivity());
            locationLoadingDialog.setCanceledOnTouchOutside(false);
            locationLoadingDialog.setTitle(R.string.gps_location_ing);
        }
        locationLoadingDialog.show();
        // After 15 seconds without a location result, the loading dialog closes with a failure
        // toast. Each attempt waits for a result of its own.
        locationReceived = false;
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The isAdded check prevents a toast after the fragment has been detached.
                if (isAdded() && !locationReceived) {
                    locationReceived = false;
                    if (locationLoadingDialog != null && locationLoadingDialog.isShowing()) {
                        locationLoadingDialog.dismiss();
                    }
                    showToast(R.string.gps_location_failure);
                }
            }
        }, 15000);
    }

    /**
     * The loading dialog goes up first, so its timeout is already running before DeviceService is
     * asked, through the action and do_type 8, for a location.
     */
    void startLocationService() {
        showLocationLoading();
        Intent intent = new Intent(activity, DeviceService.class);
        intent.setAction("com.evsania.hcreditshort.action.device.SERVICE_TYPE");
        intent.putExtra("do_type", 8);
        activity.startService(intent);
    }

    void dismissProgress() {
    }

    /**
     * Each step row opens ArchivesActivity with its own request code and the shared archiveArgs.
     * The two check rows toggle their selected state. The commit button records E00058 before
     * running checkAndSubmit.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_back:
                onBackPressed();
                break;
            case R.id.rl_id_card_item:
                ActivityNavigator.start(activity, ArchivesActivity.class,
                        12, archiveArgs);
                break;
            case R.id.rl_bank_item:
                ActivityNavigator.start(activity, ArchivesActivity.class,
                        9, archiveArgs);
                break;
            case R.id.rl_basic_item:
                ActivityNavigator.start(activity, ArchivesActivity.class,
                        13, archiveArgs);
                break;
            case R.id.rl_contact_item:
                ActivityNavigator.start(activity, ArchivesActivity.class,
                        15, archiveArgs);
                break;
            case R.id.rl_video_item:
                ActivityNavigator.start(activity, ArchivesActivity.class,
                        16, archiveArgs);
                break;
            // The selected state of agreeCheckbox is the agreement flag that checkAndSubmit reads.
            case R.id.archive_agree_checkbox:
            case R.id.archive_agree_checkbox_text:
                if (agreeCheckbox.isSelected()) {
                    agreeCheckbox.setSelected(false);
                } else {
                    agreeCheckbox.setSelected(true);
                }
                break;
            // The selected state of openAccountCheckbox is what submitLoanApply reads; its tag
            // holds the option code.
            case R.id.tv_cb_open_account_youjie:
            case R.id.tv_archive_agree_open_account_youjie:
                if (openAccountCheckbox.isSelected()) {
                    openAccountCheckbox.setSelected(false);
                } else {
                    openAccountCheckbox.setSelected(true);
                }
                break;
            case R.id.archive_loan_commit:
                StatisticsUtils.addRecord("E00058", null);
                checkAndSubmit();
                break;
            default:
                break;
        }
    }

    /**
     * A clickable link over one part of the agreement text. Type 1, 2 or 3 picks the preference
     * key that supplies the URL opened in WebActivity, all with the same title.
     */
    private class ProtocolSpan extends ClickableSpan {
        private int type;

        public ProtocolSpan(int type) {
            this.type = type;
        }

        @Override
        public void onClick(View v) {
            if (type == 1) {
                StatisticsUtils.addRecord("E00055", null);
                Intent intent = new Intent(activity, WebActivity.class);
                intent.putExtra("title", activity.getString(R.string.more_protocol_lable));
                intent.putExtra("url", SharedPrefs.getString("loan_agren_boc_url"));
                startActivity(intent);
            } else if (type == 2) {
                StatisticsUtils.addRecord("E00054", null);
                Intent intent = new Intent(activity, WebActivity.class);
                intent.putExtra("title", activity.getString(R.string.more_protocol_lable));
                intent.putExtra("url", SharedPrefs.getString("loan_agren_my_url"));
                startActivity(intent);
            } else if (type == 3) {
                StatisticsUtils.addRecord("E00056", null);
                Intent intent = new Intent(activity, WebActivity.class);
                intent.putExtra("title", activity.getString(R.string.more_protocol_lable));
                intent.putExtra("url", SharedPrefs.getString("loan_agren_myinfo_url"));
                startActivity(intent);
            }
        }

        /**
         * Only the colour is set and super is not called, so the link is drawn without
         * ClickableSpan's default underline.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.blue_general_lable));
        }
    }

    /**
     * Handles request code 1 only, and ignores an empty result array, as when the request is
     * interrupted. A permanent denial opens the app-settings dialog, any other denial asks again
     * at once, and a grant starts the location service.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) return;
        if (requestCode == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (PermissionHelper.isPermanentlyDenied(activity, permissions[0])) {
                    showGpsSettingsDialog();
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            } else {
                startLocationService();
            }
        }
    }

    /**
     * Each resume shows the loading dialog and asks ArchiveModel to check the archive status
     * again. It then continues a location flow the user left for settings: location turned on
     * while the settings dialog is still showing, or a return from app settings. In both cases it
     * checks the permission, then starts the location service.
     */
    @Override
    public void onResume() {
        super.onResume();
        showLoadingDialog(R.string.base_dialog_text_loading);
        archiveModel.checkArchiveStatus();
        if (KeyboardUtils.isLocationEnabled(activity) && locationDialog != null && locationDialog.isShowing()) {
            locationDialog.dismiss();
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            } else {
                startLocationService();
            }
        }
        if (waitingForSettings) {
            if (gpsDialog != null && gpsDialog.isShowing()) {
                gpsDialog.dismiss();
            }
            waitingForSettings = false;
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            } else {
                startLocationService();
            }
        }
    }

}
