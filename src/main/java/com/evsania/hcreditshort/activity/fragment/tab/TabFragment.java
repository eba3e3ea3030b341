/*
 * Bottom navigation bar with four tabs. A click on a tab container becomes a 1-based tab number;
 * selectTab maps it to a 0-based index, and updateTabSelection moves the red title colour and the
 * selected icon state from the previous tab to that one. The host activity must implement
 * TabSelectCallback, which onAttach checks, and it is told of each tab click that changes the
 * selection. Calling selectTab directly changes the highlight without notifying the activity. The
 * inflated view is cached and reused across view recreations.
 */
package com.evsania.hcreditshort.activity.fragment.tab;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.platform.base.ui.BaseFragment;
import com.evsania.hcreditshort.utils.NavigationUtils;

/**
 * @description 首页底部Fragment.
 */
public class TabFragment extends BaseFragment implements View.OnClickListener {


    /**
     * 回调接口, 由Activity实现, 通知哪个tab被选中
     */
    public interface TabSelectCallback {
        void onTabSelected(int tabIndex);
    }


    private TabSelectCallback callback;

    private View rootView;
    private Activity ctx;

    // 资源id
    private View homeTab;
    private View openBoxTab;
    private View limitTab;
    private View myTab;
    /**
     * Both arrays use the same 0-to-3 order as currentIndex, so one index styles one tab's title
     * and icon together.
     */
    private TextView[] titleViews = null;
    private ImageView[] iconViews = null;

    // 标记最后一次点击的哪一个Tab, 索引从1开始
    private int selectedTab = 1;
    // 当前选中的tab索引, 从0开始
    private int currentIndex = 0;
    // 上一次选中的tab索引
    private int prevIndex;
    // tab数量
    private int tabCount = 4;


    private void initTabs() {
        // 1. 初始化资源id
        homeTab = rootView.findViewById(R.id.rl_home);
        openBoxTab = rootView.findViewById(R.id.rl_open_box);
        limitTab = rootView.findViewById(R.id.rl_limit);
        myTab = rootView.findViewById(R.id.rl_my);

        //2.注册监听
        homeTab.setOnClickListener(this);
        openBoxTab.setOnClickListener(this);
        limitTab.setOnClickListener(this);
        myTab.setOnClickListener(this);

        //3.设置标题资源
        titleViews = new TextView[4];
        titleViews[0] = (TextView) rootView.findViewById(R.id.tv_home);
        titleViews[1] = (TextView) rootView.findViewById(R.id.tv_class);
        titleViews[2] = (TextView) rootView.findViewById(R.id.tv_showcart);
        titleViews[3] = (TextView) rootView.findViewById(R.id.tv_me);
        // Tab 0 is styled by hand because the selectTab(1) call below finds prevIndex and
        // currentIndex both 0, so updateTabSelection changes nothing.
        titleViews[0].setTextColor(NavigationUtils.getColor(ctx, R.color.red_general_lable));

        //默认选中第一个页面
        iconViews = new ImageView[4];
        iconViews[0] = (ImageView) rootView.findViewById(R.id.iv_home);
        iconViews[1] = (ImageView) rootView.findViewById(R.id.iv_class);
        iconViews[2] = (ImageView) rootView.findViewById(R.id.iv_showcart);
        iconViews[3] = (ImageView) rootView.findViewById(R.id.iv_me);
        iconViews[0].setSelected(true);

        selectTab(selectedTab);

    }

    /**
     * 更新Tab的选中状态, 索引超出tab数量时取最后一个.
     */
    private void updateTabSelection() {
        if (prevIndex != currentIndex) {
            // An index above tabCount - 1 is limited to the last tab. With tabCount 4, index 5
            // becomes 3, so the arrays are never read past their end.
            int prevTab = prevIndex > (tabCount - 1) ? tabCount - 1 : prevIndex;
            int curTab = currentIndex > (tabCount - 1) ? tabCount - 1 : currentIndex;
            iconViews[prevTab].setSelected(false);
            titleViews[prevTab].setTextColor(NavigationUtils.getColor(ctx, R.color.gray_general_lable));

            iconViews[curTab].setSelected(true);
            titleViews[curTab].setTextColor(NavigationUtils.getColor(ctx, R.color.red_general_lable));

            // 将当前的index, 赋值给前一个index 做值同步, 留给上面做判断用的
            prevIndex = currentIndex;
        }
    }

    /**
     * 初始化完成后调用.
     */
    void afterInit() {

    }

    /**
     * 初始化就会调用一次
     *
     * @param index
     */
    public void selectTab(int index) {
        // A number outside 1 to 4 is stored in selectedTab but leaves currentIndex unchanged, so
        // the highlight stays put. Example: selectTab(3) gives currentIndex 2; with prevIndex 0,
        // tab 0 turns gray, tab 2 turns red, and prevIndex becomes 2.
        this.selectedTab = index;
        switch (index) {
            case 1:
                currentIndex = 0;
                break;
            case 2:
                currentIndex = 1;
                break;
            case 3:
                currentIndex = 2;
                break;
            case 4:
                currentIndex = 3;
                break;
            default:
                break;
        }
        updateTabSelection();
    }

    @Override
    protected void handleMessage(Message msg) {

    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    protected void initServices() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement the callback interface, or attaching throws. The cast
        // below relies on this check.
        if (!(activity instanceof TabSelectCallback)) {
            throw new IllegalThreadStateException("Activity 必须实现该Fragment的TabSelectCallback接口!");

        }
        callback = (TabSelectCallback) activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_home:
                // A click on the tab that is already selected returns early, with no restyling and
                // no callback. An unknown view id falls through to default, which re-applies
                // selectTab and notifies the activity with the unchanged number.
                if (selectedTab == 1)
                    return;
                selectedTab = 1;
                break;
            case R.id.rl_open_box:
                if (selectedTab == 2)
                    return;
                selectedTab = 2;
                break;
            case R.id.rl_limit:
                if (selectedTab == 3)
                    return;
                selectedTab = 3;
                break;
            case R.id.rl_my:
                if (selectedTab == 4)
                    return;
                selectedTab = 4;
                break;
            default:
                break;

        }
        selectTab(selectedTab);
        // The activity receives the 1-based tab number, not currentIndex.
        callback.onTabSelected(selectedTab);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once, then reused: on later calls it is detached from its old
        // parent before being returned.
        if (rootView == null) {
            this.ctx = getActivity();
            rootView = ctx.getLayoutInflater().inflate(R.layout.fragment_tab, null);
            initTabs();
            afterInit();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the detached activity; onAttach sets it
        // again.
        this.callback = null;
    }

}
