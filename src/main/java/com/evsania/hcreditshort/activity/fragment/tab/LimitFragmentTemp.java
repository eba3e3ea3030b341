/*
 * Drives a credit-limit tab that shows one of four state frames and a row of credit items, and
 * opens the next profile or verification screen when the user taps. On resume, requestData either
 * asks ArchiveModel for the auth status or, when logged out, draws the logged-out frame directly.
 * Result messages reach handleMessage, and handleLimitResult updates the items before
 * showLimitState maps the stored "home_status" code to a limit state. showOnlyFrame then reveals
 * the frame for that state. Click handlers read view tags written by setNotLoginState and
 * setItemState. They share statusList, extras and AppState flags with goToNextStep and
 * jumpToArchives, which open ArchivesActivity at the first unfinished step.
 */
package com.evsania.hcreditshort.activity.fragment.tab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.activity.ArchivesActivity;
import com.evsania.hcreditshort.activity.LoginActivity;
import com.evsania.hcreditshort.activity.RegisterActivity;
import com.evsania.hcreditshort.activity.SecurityActivity;
import com.evsania.hcreditshort.activity.WebActivity;
import com.evsania.hcreditshort.activity.fragment.home.BaseHomeFragment;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.business.archive.ArchiveModel;
import com.evsania.hcreditshort.model.HomeStatusInfo;
import com.evsania.hcreditshort.platform.util.StringUtils;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.net.base.ResultItem;
import com.evsania.hcreditshort.platform.net.http.ApiClient;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.view.ItemEnterView;
import com.evsania.hcreditshort.view.LimitProgressView;
import com.evsania.hcreditshort.view.ConfirmDialog2;

import java.util.ArrayList;
import java.util.List;

public class LimitFragmentTemp extends BaseHomeFragment implements View.OnClickListener {
    private ImageView notLoginIcon;
    private ImageView notPassIcon;
    private ImageView loadingIcon;

    private ItemEnterView sesameItem;
    private ItemEnterView tencentItem;
    private ItemEnterView operatorItem;
    private ItemEnterView creditCardItem;

    private TextView notLoginButton;
    private TextView notPassModifyButton;

    private TextView notLoginTips;
    private TextView notPassTips;
    private TextView passTips;
    private TextView loadingText;
    private TextView taskTips;

    private LimitProgressView progressView;

    private Animation loadingAnimation;
    /**
     * Holds a value from toLimitState: 10, 20, 21, 30, 31 or 100. It stays 0 until showLimitState
     * runs for a logged-in user.
     */
    private int limitStatus;
    /**
     * Starts at 4 and drops once per item marked with status 1. showLimitState treats 3 as "all
     * tasks finished" and picks the finished texts.
     */
    private int taskCount = 4;
    /**
     * Copied into notLoginButton's tag by setNotLoginState; onClick reads the tag, not this field.
     */
    private int stateType = 1;// 关于四种状态的变化

    private View rootView;
    private Activity activity;

    // 关于加载的控制变量
    private boolean firstLoad = true;

    // 主框架的状态框
    private View notLoginFrame;
    private View approvalFrame;
    private View notPassFrame;
    private View passFrame;
    /**
     * Holds the four frames in a fixed order once initViews has run; showOnlyFrame walks it, so it
     * must be filled before any state is drawn.
     */
    private ArrayList<View> stateFrames;

    private ArchiveModel statusManager;
    /**
     * One bundle reused for every ArchivesActivity launch; "from" and "statusList" are overwritten
     * on each navigation, so values from an earlier tap can remain until replaced.
     */
    private Bundle extras = new Bundle();

    // 关于流转的控制变量
    private ArrayList<Integer> statusList = new ArrayList<Integer>();

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // All three message codes end in showLimitState, which redraws the frames from the stored
        // home status.
        if (msg.what == 1610612743) {
            DynaCommonResult limitResult = (DynaCommonResult) msg.obj;
            handleLimitResult(limitResult);
        } else if (msg.what == 1610612744) {
            showToast(R.string.base_server_error_tip);
            showLimitState();
        } else if (msg.what == ApiClient.NO_NETWORK) {
            showLimitState();
        }
    }

    @Override
    protected void initServices() {
        // Looked up here so that requestData can call requestAuthStatus on each resume.
        statusManager = ServiceManager.getService(ArchiveModel.class);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 comes from the operator item and 200 from the credit-card item, both
        // through startSecurityActivity. A successful return shows the matching tip dialog.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            boolean isSuccess = data.getBooleanExtra("isSuccess", false);
            if (isSuccess) {
                showOperatorTip();
            }

        } else if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getBooleanExtra("isSuccess", false)) {
                showCreditCardTip();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_not_login_or_not_open:
                // The tag is 1 when logged out and 2 when the limit is still to be applied for, as
                // set by setNotLoginState.
                if (v.getTag() != null) {
                    int tag = (Integer) v.getTag();

                    if (tag == 1) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("jumpFrom", 7);
                        // A stored successful registration sends the user to login; otherwise
                        // registration opens. Both are marked with jumpFrom 7.
                        if (SharedPrefs.getBoolean("key_register_success")) {
                            NavigationUtils.startActivity(activity, LoginActivity.class, bundle, false);
                        } else {
                            NavigationUtils.startActivity(activity, RegisterActivity.class, bundle, false);
                        }
                    } else if (tag == 3 || tag == 2) {
                        // Reapply path: all five steps become 3, so jumpToArchives finds entry 0
                        // not equal to 2 and opens type 12. For example, [3,3,3,3,3] gives
                        // get(0)=3, so type 12 opens with extras "from"=3.
                        if (SharedPrefs.getBoolean("is_modify_for_no_reason", false)) {
                            markStatusListPending();
                            AppState.resubmit = true;
                            AppState.reapplyMode = true;
                            SharedPrefs.put("is_modify_for_no_reason", true);
                            extras.putInt("from", 3);
                            extras.putIntegerArrayList("statusList", statusList);
                            jumpToArchives();
                        } else {
                            goToNextStep();
                        }
                    }
                }
                break;
            case R.id.tv_not_pass_can_modify:
                goToNextStep();
                break;
            case R.id.item_credit_sesame:
                if (UserContext.isLoggedIn()) {

                    // Tags start at 0 from initViews, so the cast works before any status has
                    // arrived. Status 1 means verified and only shows a tip.
                    int tag = (Integer) v.getTag();
                    if (tag == 1) {
                        showSesameTip();
                    } else {
                        //芝麻认证
                        String zmxyAuthUrl = UserContext.getCurrentUser().getZmxyAuthUrl();
                        // An empty auth URL on the current user shows a toast instead of opening
                        // the web page.
                        if (StringUtils.isNotEmpty(zmxyAuthUrl)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("url", zmxyAuthUrl);
                            bundle.putString("title", getString(R.string.limit_zmxx_web_title));
                            NavigationUtils.startActivity(activity, WebActivity.class, bundle, false);
                        } else {
                            showToast(R.string.zmxx_url_null_tips);
                        }
                    }

                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt("jumpFrom", 7);
                    if (SharedPrefs.getBoolean("key_register_success")) {
                        NavigationUtils.startActivity(activity, LoginActivity.class, bundle, false);
                    } else {
                        NavigationUtils.startActivity(activity, RegisterActivity.class, bundle, false);
                    }
                }
                break;
            case R.id.item_operator:
                if (UserContext.isLoggedIn()) {
                    // The tag holds the item's authstatus from setItemState. It is forwarded
                    // together with the current limitStatus so the security screen knows both.
                    int authstatus = (Integer) v.getTag();
                    if (authstatus == 1) {
                        showOperatorTip();
                    } else {
                        String phone = UserContext.getCurrentUser().getMobile();
                        // A virtual mobile number cannot go through operator verification here, so
                        // only an explanatory dialog is shown.
                        if (NavigationUtils.isVirtualMobile(phone)) {
                            showDialog(getString(R.string.limit_au_virtual_tip));
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putInt("authstatus", authstatus);
                            bundle.putInt("limitstatu", limitStatus);
                            // Type 25 selects the security screen, and request code 100 routes its
                            // result back to the operator branch of onActivityResult.
                            startSecurityActivity(25, bundle, 100);
                        }
                    }

                } else {
                    NavigationUtils.startActivity(activity, LoginActivity.class, null, false);
                }

                break;
            case R.id.item_credit_card:
                if (UserContext.isLoggedIn()) {
                    int status = (Integer) v.getTag();
                    if (status == 1) {
                        showCreditCardTip();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt("limitstatu", limitStatus);
                        // Type 11 with request code 200 routes the result to the credit-card
                        // branch of onActivityResult.
                        startSecurityActivity(11, bundle, 200);

                    }
                } else {
                    NavigationUtils.startActivity(activity, LoginActivity.class, null, false);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so initViews and initProgress run only
        // once. On reuse it must be detached from its old parent, because Android rejects adding a
        // view that already has a parent.
        if (rootView == null) {
            activity = getActivity();
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_limit, null);
            initViews();
            initProgress();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    /**
     * 将首页状态码转换为额度状态
     */
    private int toLimitState(int homeStatusCode) {
        // Maps home status codes as follows: 1 or 2 give 10 (not applied), 3 gives 21, 4 gives 20,
        // and 5 gives 30 when the refusal is modifiable or 31 when not. Every other code, for
        // example 6, gives 100 (passed).
        int limitState;

        switch (homeStatusCode) {
            case 1:
            case 2:
                limitState = 10;
                break;
            case 3:
                limitState = 21;
                break;
            case 4:
                limitState = 20;
                break;
            case 5:
                // A missing homeStatus or refusal record counts as not modifiable, which gives 31.
                if (homeStatus != null && homeStatus.fefuse != null && homeStatus.fefuse.isModify) {
                    limitState = 30;
                } else {
                    limitState = 31;
                }
                break;
            default:
                limitState = 100;
                break;
        }
        return limitState;

    }

    /**
     * 点击弹出提示框
     */
    private void showDialog(String message) {
        // Builds a single-button dialog with left-aligned text; the button and back press both
        // close it.
        final ConfirmDialog2 dialog = new ConfirmDialog2(activity);
        dialog.setMessage(message);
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
     * 初始化视图，查找控件
     */
    private void initViews() {
        notLoginFrame = rootView.findViewById(R.id.frame_not_login_or_not_open);
        notLoginButton = (TextView) notLoginFrame.findViewById(R.id.tv_not_login_or_not_open);
        notLoginButton.setOnClickListener(this);
        notLoginIcon = (ImageView) notLoginFrame.findViewById(R.id._iv_not_login_or_not_open);
        notLoginTips = (TextView) notLoginFrame.findViewById(R.id.tv_not_login_or_not_open_tips);
        taskTips = (TextView) rootView.findViewById(R.id.tv_task_tips);

        approvalFrame = rootView.findViewById(R.id.frame_approval);
        loadingIcon = (ImageView) approvalFrame.findViewById(R.id.iv_limit_loading);
        loadingText = (TextView) approvalFrame.findViewById(R.id.tv_limit_loading);

        notPassFrame = rootView.findViewById(R.id.frame_not_pass);
        notPassTips = (TextView) notPassFrame.findViewById(R.id.tv_not_pass_tips);
        // These two views are found from rootView rather than from notPassFrame, so their ids must
        // be unique in the whole layout.
        notPassIcon = (ImageView) rootView.findViewById(R.id.iv_frame_not_pass);
        notPassModifyButton = (TextView) rootView.findViewById(R.id.tv_not_pass_can_modify);
        notPassModifyButton.setOnClickListener(this);

        passFrame = rootView.findViewById(R.id.frame_pass);
        passTips = (TextView) passFrame.findViewById(R.id.tv_pass_tips);

        //把主要的状态框放到一个队列中 方便显示
        stateFrames = new ArrayList<View>();
        stateFrames.add(notLoginFrame);
        stateFrames.add(approvalFrame);
        stateFrames.add(notPassFrame);
        stateFrames.add(passFrame);

        // 初始化条目
        sesameItem = (ItemEnterView) rootView.findViewById(R.id.item_credit_sesame);
        sesameItem.setOnClickListener(this);
        // Each item starts with tag 0 so the Integer casts in onClick never see null. onClick has
        // no case for item_tencent, so its clicks fall through to default.
        sesameItem.setTag(0);

        tencentItem = (ItemEnterView) rootView.findViewById(R.id.item_tencent);
        tencentItem.setOnClickListener(this);
        tencentItem.setTag(0);

        operatorItem = (ItemEnterView) rootView.findViewById(R.id.item_operator);
        operatorItem.setOnClickListener(this);
        operatorItem.setTag(0);

        creditCardItem = (ItemEnterView) rootView.findViewById(R.id.item_credit_card);
        creditCardItem.setOnClickListener(this);
        creditCardItem.setTag(0);

        //额度进度条，默认隐藏
        progressView = (LimitProgressView) rootView.findViewById(R.id.limit_progress_view);
        // The progress bar appears only in showLimitState's passed branch, when homeStatus is
        // present.
        progressView.setVisibility(View.GONE);

    }

    /**
     * 初始化进度条
     */
    private void initProgress() {
        // The maximum is set once before any value is animated; values passed later are measured
        // against 30000.
        progressView.setmMax(30000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Data is fetched on every resume, not only the first, so the frames reflect changes made
        // on other screens.
        requestData();
        //如果是审核中或模糊额度状态则启动动画
        if (limitStatus == 20
                || limitStatus == 21) {
            // limitStatus still holds the value from the last showLimitState, and loadingAnimation
            // exists only if an approval state was drawn before; otherwise nothing starts here.
            if (loadingAnimation != null) {
                loadingIcon.startAnimation(loadingAnimation);
            }
        }

        if (AppState.archiveStatusList != null) {
            // Replaces the list reference with the shared one, so later edits here also change
            // AppState.archiveStatusList.
            statusList = AppState.archiveStatusList;
        }
    }

    /**
     * 请求数据
     */
    private void requestData() {
        // The loading dialog appears only on the first load. On later resumes, the refresh happens
        // without it.
        if (firstLoad) {
            showLoadingDialog(R.string.base_dialog_text_loading);
            firstLoad = false;

        }

        if (UserContext.isLoggedIn()) {
            statusManager.requestAuthStatus();
        } else {
            //未登录
            showOnlyFrame(notLoginFrame);
            // Tag 1 makes the button open login or registration. Passing 0 would hide the tips,
            // but here a tips string is shown.
            setNotLoginState(1, R.mipmap.bg_limit_dial, R.string.enhance_not_login_btn, R.string.enhance_not_login_tips);
            notLoginIcon.setAlpha(0.05f);
            // Clears the checkmarks and tags of the sesame and credit-card items so a logged-out
            // user sees no verified state.
            resetCreditItems();

            dismissLoadingDialog();
        }
    }

    /**
     * 芝麻信息弹出框
     */
    private void showSesameTip() {
        // Limit state 100 means passed, so a different text is shown than during any earlier
        // state.
        if (limitStatus == 100) {
            showDialog(getString(R.string.limit_zm_pass_tip));
        } else {
            showDialog(getString(R.string.limit_zm_tip));

        }
    }

    /**
     * 运营商信息弹出框
     */
    private void showOperatorTip() {
        if (limitStatus == 100) {
            showDialog(getString(R.string.limit_au_pass_tip));
        } else {
            showDialog(getString(R.string.limit_au_tip));
        }
    }

    /**
     * 信用卡弹出框
     */
    private void showCreditCardTip() {
        if (limitStatus == 100) {
            showDialog(getString(R.string.limit_cc_pass_tip));
        } else {
            showDialog(getString(R.string.limit_cc_tip));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing happens only when limitStatus is 20 and an animation has been loaded.
        if (limitStatus == 20 && loadingAnimation != null) {
            loadingIcon.clearAnimation();
        }
    }

    /**
     * 跳转到第一个未完成的资料页
     */
    private void jumpToArchives() {
        // Expects at least five entries, otherwise get throws. Types map by first unfinished
        // index: 0→12, 1→9, 2→13, 3→15, 4→16. For example, [2,2,0,0,0] opens 13, and all 2 opens
        // 14 without extras.
        if (statusList.get(0) != 2) {
            ActivityNavigator.start(activity, ArchivesActivity.class, 12, extras);
            return;
        }
        if (statusList.get(1) != 2) {
            ActivityNavigator.start(activity, ArchivesActivity.class, 9, extras);
            return;
        }
        if (statusList.get(2) != 2) {
            ActivityNavigator.start(activity, ArchivesActivity.class, 13, extras);
            return;
        }
        if (statusList.get(3) != 2) {
            ActivityNavigator.start(activity, ArchivesActivity.class, 15, extras);
        } else if (statusList.get(4) != 2) {
            ActivityNavigator.start(activity, ArchivesActivity.class, 16, extras);

        } else {
            ActivityNavigator.start(activity, ArchivesActivity.class, 14);
        }

    }

    /**
     * 未登录时显示未登录框，否则根据首页状态切换显示的状态框
     */
    void showLimitState() {
        if (!UserContext.isLoggedIn()) {
            showOnlyFrame(notLoginFrame);
            // Unlike requestData, this passes 0 for the tips, so setNotLoginState hides them.
            setNotLoginState(1, R.mipmap.bg_limit_dial, R.string.enhance_not_login_btn, 0);
            notLoginIcon.setAlpha(0.05f);
        } else {
            int homeStatusCode = SharedPrefs.getInt("home_status");
            // Stored so that later taps and tip dialogs can branch on the current state.
            limitStatus = toLimitState(homeStatusCode);//为了判断是否是四种状态中的哪一种
            if (limitStatus == 10) {
                //额度待申请
                showOnlyFrame(notLoginFrame);
                notLoginIcon.setAlpha(0.5f);
                // Tag 2 sends the button's tap to the reapply path or to goToNextStep.
                setNotLoginState(2, R.mipmap.bg_limit_wh, R.string.enhance_not_open_btn, 0);
            } else if (limitStatus == 21) {
                //信息审核中
                showOnlyFrame(approvalFrame);
                loadingText.setText(R.string.enhance_approval_tips);
                // A fresh animation is loaded each time, and onResume restarts the stored one.
                loadingAnimation = AnimationUtils.loadAnimation(activity, R.anim.iv_limit_loading);
                loadingIcon.startAnimation(loadingAnimation);

            } else if (limitStatus == 20) {
                //模糊额度
                showOnlyFrame(approvalFrame);
                loadingText.setText(R.string.enhance_approval_tips);
                loadingAnimation = AnimationUtils.loadAnimation(activity, R.anim.iv_limit_loading);
                loadingIcon.startAnimation(loadingAnimation);
            } else if (limitStatus == 30) {
                //审核不通过並可以修改
                showOnlyFrame(notPassFrame);
                notPassModifyButton.setVisibility(View.VISIBLE);
                notPassIcon.setAlpha(0.5f);

            } else if (limitStatus == 31) {
                //审核不通过並不可以修改
                showOnlyFrame(notPassFrame);
                notPassModifyButton.setVisibility(View.GONE);
                // The withdrawal-amount row is hidden only in this branch; no branch shown here
                // makes it visible again.
                rootView.findViewById(R.id.ll_not_pass_withdrawal_amount).setVisibility(View.GONE);
                notPassIcon.setImageResource(R.mipmap.ic_t_no);
                // A taskCount of 3 needs exactly one item marked 1 since the last reset to 4, as
                // the sesame item is in handleLimitResult.
                if (taskCount == 3) {
                    notPassTips.setText(R.string.enhance_not_pass_can_not_tips);
                    taskTips.setText(R.string.enhance_task_finish_all);
                } else {
                    notPassTips.setText(R.string.enhance_not_pass_can_modify_tips);
                }
            } else if (limitStatus == 100) {
                showOnlyFrame(passFrame);
                if (taskCount == 3) {
                    passTips.setText(R.string.enhance_pass_finish_tips);
                    taskTips.setText(R.string.enhance_task_finish_all);
                } else {
                    passTips.setText(R.string.enhance_pass_unfinish_tips);

                }
                if (homeStatus != null) {
                    progressView.setVisibility(View.VISIBLE);
                    // Casting the money to int drops any fractional part before the animated fill.
                    progressView.setExtractiveValueWithAnim((int) homeStatus.money);
                }

            }
        }
    }


    /**
     * 显示一个框框
     */
    void showOnlyFrame(View showFrame) {
        // Matching is by reference: passing a view not in stateFrames hides all four frames.
        for (View v : stateFrames) {
            if (v == showFrame) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 打开安全认证页面
     */
    void startSecurityActivity(int fragmentType, Bundle bundle, int requestCode) {
        Intent intent = new Intent(activity, SecurityActivity.class);
        // The extra key is spelled as the security screen reads it. Bundle extras are merged after
        // it and may add authstatus and limitstatu.
        intent.putExtra("FRAGMNET_TYPE", fragmentType);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Launched from the fragment so the result comes back to this fragment's onActivityResult
        // with the same request code.
        startActivityForResult(intent, requestCode);
    }

    /**
     * 设置没有登陆的状态
     */
    void setNotLoginState(int stateType, int imageResId, int btnResId, int descResId) {
        this.stateType = stateType;
        notLoginIcon.setImageResource(imageResId);
        notLoginButton.setTag(this.stateType);
        notLoginButton.setText(btnResId);
        if (descResId == 0) {
            // INVISIBLE keeps the space of the tips line, so the layout does not shift between
            // states.
            notLoginTips.setVisibility(View.INVISIBLE);
        } else {
            notLoginTips.setText(descResId);
            notLoginTips.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置条目的认证状态
     */
    void setItemState(int status, ItemEnterView itemEnterView) {
        // The tag is always overwritten so onClick reads the current status. Every call with
        // status 1 lowers taskCount by one, so a batch must start from taskCount reset to 4, as
        // handleLimitResult does. Any other status takes the checkmark off again.
        itemEnterView.setTag(status);
        if (status == 1) {
            // A verified item drops its description text and shows a checkmark in its place.
            itemEnterView.setDescText(null);
            itemEnterView.setRightView(R.mipmap.ic_t_right);
            taskCount--;

        } else {
            itemEnterView.setRightView(0);
        }
    }

    /**
     * 如果返回数据成功，开始处理返回后获取的数据信息
     */
    void handleLimitResult(DynaCommonResult limitResult) {
        // On a failed retcode, only the message toast appears, and the frames are not redrawn.
        if (limitResult.retcode != 200) {
            showToast(limitResult.msg);
        } else {
            List<ResultItem> items = limitResult.data.getItems("data");
            // Only type 0 (sesame) updates an item; other types are ignored. A null or empty list
            // still redraws the frames through showLimitState.
            if (items != null && items.size() > 0) {
                // The count is reset before the loop so a repeated response cannot lower it twice.
                // For example, one sesame item with authstatus 1 leaves 3, and showLimitState
                // shows the finished texts.
                taskCount = 4;//设置显示的条数为4条
                for (ResultItem result : items) {
                    int status = result.getInt("authstatus");

                    switch (result.getInt("type")) {
                        //芝麻认证
                        case 0:
                            setItemState(status, sesameItem);
                            break;
                    }
                }
            }
            showLimitState();
        }
    }

    /**
     * 填充状态列表
     */
    void fillStatusList(HomeStatusInfo.Dataing dataing, ArrayList<Integer> statusList) {
        // Uses the same order as statusList: id card, bank, address, contact, media. For example,
        // with id card and address done and skipBank off, the result is [2,0,2,0,0]. It is called
        // only when statusList is empty, so inserting by index fills positions 0 to 4.
        ArrayList<Boolean> list = new ArrayList<Boolean>();
        list.add(dataing.isIdCardFinish);
        list.add(dataing.isBankFinish);
        list.add(dataing.isAddressFinish);
        list.add(dataing.isContactFinish);
        list.add(dataing.isMediaFinish);
        // When skipBank is on, the bank step counts as finished whatever the server reports.
        if (AppState.skipBank) {
            list.set(1, true);
        }

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i)) {
                statusList.add(i, 2);
            } else {
                statusList.add(i, 0);
            }
        }
    }

    /**
     * 是否所有都完成
     */
    boolean isAllFinished(HomeStatusInfo.Dataing dataing) {
        // Builds the same five flags as fillStatusList and returns false on the first unfinished
        // one. With skipBank on, the bank flag cannot make it fail.
        ArrayList<Boolean> list = new ArrayList<Boolean>();
        list.add(dataing.isIdCardFinish);
        list.add(dataing.isBankFinish);
        list.add(dataing.isAddressFinish);
        list.add(dataing.isContactFinish);
        list.add(dataing.isMediaFinish);
        if (AppState.skipBank) {
            list.set(1, true);
        }
        for (Boolean status : list) {
            if (!status) {
                return false;
            }
        }
        return true;
    }

    /**
     * 重置条目状态
     */
    void resetCreditItems() {
        // Status 0 removes the checkmark and leaves taskCount unchanged, so this does not upset
        // the count.
        setItemState(0, sesameItem);
        setItemState(0, creditCardItem);
    }

    /**
     * 进入下一个界面
     */
    void goToNextStep() {

        // The "from" value 3 marks a refused application (home status 5); any other status sends
        // 1.
        if (SharedPrefs.getInt("home_status") == 5) {
            extras.putInt("from", 3);
        } else {
            extras.putInt("from", 1);
        }

        //如果主界面状态为空
        if (homeStatus == null) {
            // The existing list is kept when it already has entries, for example one taken from
            // AppState in onResume; only an empty one gets five zeros.
            if (statusList.size() == 0) {
                resetStatusList();
            }
            if (AppState.skipBank) {
                // Forces the bank step to done even on a list kept from before.
                statusList.set(1, 2);//第二项（银行卡）设为已完成
            }
            extras.putIntegerArrayList("statusList", statusList);
            ActivityNavigator.start(activity, ArchivesActivity.class, 12, extras);
        } else if (homeStatus.status == 1) {

            if (statusList.size() == 0) {
                resetStatusList();
            }
            if (AppState.skipBank) {
                statusList.set(1, 2);
            }
            extras.putIntegerArrayList("statusList", statusList);
            ActivityNavigator.start(activity, ArchivesActivity.class, 12, extras);

        } else if (homeStatus.status == 2
                || homeStatus.status == 5) {
            // When all five are done, with bank counted as done under skipBank, reapplyMode is set
            // and type 14 opens without extras.
            if (isAllFinished(homeStatus.dataing)) {
                AppState.reapplyMode = true;
                ActivityNavigator.start(activity, ArchivesActivity.class, 14);
            } else {

                if (statusList.size() == 0) {
                    fillStatusList(homeStatus.dataing, statusList);
                }
                if (AppState.skipBank) {
                    statusList.set(1, 2);
                }
                extras.putIntegerArrayList("statusList", statusList);
                // Uses the same first-unfinished mapping as jumpToArchives. For example,
                // [2,2,2,0,0] opens type 15.
                if (statusList.get(0) != 2) {
                    ActivityNavigator.start(activity, ArchivesActivity.class, 12, extras);
                } else if (statusList.get(1) != 2) {
                    ActivityNavigator.start(activity, ArchivesActivity.class, 9, extras);

                } else if (statusList.get(2) != 2) {

                    ActivityNavigator.start(activity, ArchivesActivity.class, 13, extras);
                } else if (statusList.get(3) != 2) {
                    ActivityNavigator.start(activity, ArchivesActivity.class, 15, extras);

                } else if (statusList.get(4) != 2) {
                    ActivityNavigator.start(activity, ArchivesActivity.class, 16, extras);
                } else {
                    ActivityNavigator.start(activity, ArchivesActivity.class, 14);
                }
            }

        }
    }

    /**
     * 重置状态列表
     */
    void resetStatusList() {
        // Five zeros mean every step is unfinished, apart from bank when skipBank is on.
        // goToNextStep then opens type 12.
        statusList.clear();
        for (int i = 0; i < 5; i++) {
            statusList.add(i, 0);
        }
        if (AppState.skipBank) {
            statusList.set(1, 2);
        }
    }

    /**
     * 将状态列表全部置为 3
     */
    void markStatusListPending() {
        // Every entry becomes 3, not 2, so jumpToArchives treats all steps as unfinished. Unlike
        // resetStatusList, skipBank is ignored.
        statusList.clear();
        for (int i = 0; i < 5; i++) {
            statusList.add(i, 3);
        }
    }

}
