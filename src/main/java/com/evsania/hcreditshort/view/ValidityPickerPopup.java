/*
 * Two pickers, one with this year and the next ten and one with the twelve months. loadData fills
 * them and must be called before OK is tapped, because firstYear is only set there. On OK the
 * listener gets the chosen year string followed by the month string, and the popup dismisses.
 */
package com.evsania.hcreditshort.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.evsania.hcreditshort.R;

import java.util.Calendar;

/**
 * 信用卡有效期选择(今年起十年内的年、月),回调 "yyyy年MM月"
 */
public class ValidityPickerPopup extends PopupWindow {

    public interface OnValiditySelectedListener {
        void onValiditySelected(String validity);
    }

    private Context context;
    private NumberPicker yearPicker;
    private NumberPicker monthPicker;
    private int firstYear;
    private OnValiditySelectedListener listener;

    public ValidityPickerPopup(Context context) {
        this.context = context;
        View root = AreaPickerDialog.setUp(this, context);
        yearPicker = (NumberPicker) root.findViewById(R.id.view_picker_1);
        monthPicker = (NumberPicker) root.findViewById(R.id.view_picker_2);
        monthPicker.setVisibility(View.VISIBLE);
        root.findViewById(R.id.view_picker_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The year picker value is an offset from firstYear and the month value is
                    // 0-based; for example, values 3 and 0 give year firstYear + 3 and month 1.
                    listener.onValiditySelected(ValidityPickerPopup.this.context.getString(R.string.view_year, firstYear + yearPicker.getValue())
                            + ValidityPickerPopup.this.context.getString(R.string.view_month, monthPicker.getValue() + 1));
                }
                dismiss();
            }
        });
    }

    public void setOnValiditySelectedListener(OnValiditySelectedListener listener) {
        this.listener = listener;
    }

    /**
     * 默认选中当前年月
     */
    public void loadData() {
        Calendar now = Calendar.getInstance();
        firstYear = now.get(Calendar.YEAR);
        // Eleven entries, from firstYear through firstYear + 10.
        String[] years = new String[11];
        for (int i = 0; i < years.length; i++) {
            years[i] = context.getString(R.string.view_year, firstYear + i);
        }
        String[] months = new String[12];
        for (int i = 0; i < months.length; i++) {
            months[i] = context.getString(R.string.view_month, i + 1);
        }
        AreaPickerDialog.setItems(yearPicker, years, 0);
        // Calendar.MONTH is 0-based like the picker index, so the current month is preselected;
        // the year picker starts at index 0, the current year.
        AreaPickerDialog.setItems(monthPicker, months, now.get(Calendar.MONTH));
    }
}
