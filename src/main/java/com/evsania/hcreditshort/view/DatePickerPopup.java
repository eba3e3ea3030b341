/*
 * Single-column popup built with AreaPickerDialog's helpers. loadData fills the column with 31 day
 * labels, and the ok button reports the chosen day and closes the popup.
 */
package com.evsania.hcreditshort.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.evsania.hcreditshort.R;

/**
 * 每月还款日选择(1 到 31 日),回调日期数字
 */
public class DatePickerPopup extends PopupWindow {

    public interface OnDateSelectedListener {
        void onDateSelected(String day);
    }

    private Context context;
    private NumberPicker picker;
    private OnDateSelectedListener listener;

    public DatePickerPopup(Context context) {
        this.context = context;
        View root = AreaPickerDialog.setUp(this, context);
        picker = (NumberPicker) root.findViewById(R.id.view_picker_1);
        root.findViewById(R.id.view_picker_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Picker values are zero-based indexes into the labels, so value 14 is sent as
                    // "15".
                    listener.onDateSelected(String.valueOf(picker.getValue() + 1));
                }
                dismiss();
            }
        });
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    public void loadData() {
        // Labels come from view_day formatted with 1 to 31. Call this before showing the popup,
        // because the constructor adds no items.
        String[] days = new String[31];
        for (int i = 0; i < days.length; i++) {
            days[i] = context.getString(R.string.view_day, i + 1);
        }
        AreaPickerDialog.setItems(picker, days, 0);
    }
}
