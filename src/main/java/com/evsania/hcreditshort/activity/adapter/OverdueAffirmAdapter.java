/*
 * Lists repayment installments in a ListView, one row per RepaymentItem, showing period, repayment
 * time and three amounts formatted by StringUtils.formatMoney. setData replaces the contents, and
 * clear empties them. Neither calls notifyDataSetChanged, so the list shows the change only after
 * the caller notifies it.
 */
package com.evsania.hcreditshort.activity.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.model.RepaymentItem;
import com.evsania.hcreditshort.platform.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 还款确认: 每期的本金、手续费和应还金额
 */
public class OverdueAffirmAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<RepaymentItem> items = new ArrayList<RepaymentItem>();

    public OverdueAffirmAdapter(Activity activity) {
        this.activity = activity;
    }

    public void clear() {
        items.clear();
    }

    public void setData(ArrayList<RepaymentItem> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RepaymentItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled. A non-null convertView is reused, and every field is overwritten
        // below, so nothing from an earlier row remains.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.item_overdue_affirm, parent, false);
        }
        RepaymentItem item = items.get(position);
        // A null period is placed into the c_repay_period template as an empty string, not as the
        // text null.
        setText(convertView, R.id.item_overdue_affirm_period,
                activity.getString(R.string.c_repay_period, item.period == null ? "" : item.period));
        setText(convertView, R.id.item_overdue_affirm_time, item.repayTime == null ? "" : item.repayTime);
        setText(convertView, R.id.item_overdue_affirm_capital, StringUtils.formatMoney(item.capitalAmount));
        setText(convertView, R.id.item_overdue_affirm_fee, StringUtils.formatMoney(item.feeAmount));
        setText(convertView, R.id.item_overdue_affirm_amount, StringUtils.formatMoney(item.repayAmount));
        return convertView;
    }

    /**
     * Each id must name a TextView inside item_overdue_affirm, or the cast fails.
     */
    private static void setText(View row, int id, String text) {
        ((TextView) row.findViewById(id)).setText(text);
    }
}
