/*
 * Draws one equal-width label per account-opening step and colours each one from a shared status
 * list. The current step gets the accent colour, finished steps (status 2) get the done colour,
 * and all others are gray. Callers hand in their list with setStatusList, mark steps with
 * finishStep and query with the get and is methods. Every change goes through refresh, which
 * repaints all labels.
 */
package com.evsania.hcreditshort.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsania.hcreditshort.R;

import java.util.ArrayList;

/**
 * 开户五步的进度条(身份、银行卡、基本信息、联系人、视频)。
 * 每步状态: 0 未完成, 2 已完成, 3 修改中(已提交过)
 */
public class OpenAccountFlagLinearLayout extends LinearLayout {

    private static final int[] STEP_NAMES = {R.string.view_step_id, R.string.view_step_bank,
            R.string.view_step_basic, R.string.view_step_contact, R.string.view_step_video};

    private int from;
    /**
     * -1 matches no index, so until setStatusList is called no label gets the accent colour.
     */
    private int step = -1;
    private ArrayList<Integer> statusList = new ArrayList<>();

    public OpenAccountFlagLinearLayout(Context context) {
        this(context, null);
    }

    public OpenAccountFlagLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int padding = (int) (10 * getResources().getDisplayMetrics().density);
        for (int name : STEP_NAMES) {
            // Seeds the default list with one 0 per step, so refresh and the getters work before
            // any list is set.
            statusList.add(0);
            TextView textView = new TextView(context);
            textView.setText(name);
            textView.setTextSize(12);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(0, padding, 0, padding);
            // Width 0 with weight 1 splits the row evenly among the five labels.
            addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        refresh();
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getFrom() {
        return from;
    }

    /**
     * 保存 list 的引用;step 为当前页面所在的步骤
     */
    public void setStatusList(ArrayList<Integer> list, int step) {
        // Because the reference is kept, finishStep also writes status 2 into the caller's list.
        // The list needs at least five entries, or refresh fails on get.
        this.statusList = list;
        this.step = step;
        refresh();
    }

    public int getStepStatus(int index) {
        return statusList.get(index);
    }

    /**
     * 把该步标为完成,五步都完成时返回 true
     */
    public boolean finishStep(int index) {
        statusList.set(index, 2);
        refresh();
        // Checks every entry in the list, not only the first five; for example, statuses
        // [2,2,2,2,3] return false.
        for (int status : statusList) {
            if (status != 2) {
                return false;
            }
        }
        return true;
    }

    public boolean isStepDone(int index) {
        return statusList.get(index) == 2;
    }

    public boolean isStepEdited(int index) {
        return statusList.get(index) == 3;
    }

    private void refresh() {
        for (int i = 0; i < STEP_NAMES.length; i++) {
            TextView textView = (TextView) getChildAt(i);
            int color = R.color.view_text_gray;
            // The current step wins over its status, so a finished step the user is on still shows
            // the accent colour; status 3 is drawn gray like 0.
            if (i == step) {
                color = R.color.view_accent;
            } else if (statusList.get(i) == 2) {
                color = R.color.view_done;
            }
            textView.setTextColor(getResources().getColor(color));
        }
    }
}
