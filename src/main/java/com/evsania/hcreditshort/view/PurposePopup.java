/*
 * Fills a single picker with the names of the given purpose records and, on OK, reports the chosen
 * record's code and name to the listener before dismissing. The popup content and the picker items
 * are both set up through AreaPickerDialog helpers. Picker indexes line up with the kept list.
 */
package com.evsania.hcreditshort.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.dao.CashPurposeRecord;

import java.util.ArrayList;

/**
 * 借款用途选择,回调用途编码和名称
 */
public class PurposePopup extends PopupWindow {

    public interface OnPurposeSelectedListener {
        void onPurposeSelected(String value, String text);
    }

    private ArrayList<CashPurposeRecord> purposes;
    private NumberPicker picker;
    private OnPurposeSelectedListener listener;

    public PurposePopup(Context context, ArrayList<CashPurposeRecord> purposes) {
        this.purposes = purposes;
        View root = AreaPickerDialog.setUp(this, context);
        picker = (NumberPicker) root.findViewById(R.id.view_picker_1);
        // Passing null selects the first entry, since no purposecode equals null.
        setSelectedPurpose(null);
        root.findViewById(R.id.view_picker_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The size check keeps an empty list from causing an index error; in that case OK
                // only dismisses.
                if (listener != null && picker.getValue() < PurposePopup.this.purposes.size()) {
                    CashPurposeRecord purpose = PurposePopup.this.purposes.get(picker.getValue());
                    listener.onPurposeSelected(purpose.purposecode, purpose.purposename);
                }
                dismiss();
            }
        });
    }

    public void setOnPurposeSelectedListener(OnPurposeSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * 编码为空或找不到时选中第一项
     */
    public void setSelectedPurpose(String value) {
        String[] names = new String[purposes.size()];
        int selected = 0;
        for (int i = 0; i < names.length; i++) {
            names[i] = purposes.get(i).purposename;
            // If codes repeat, the last matching index is selected, because the loop keeps
            // overwriting selected.
            if (purposes.get(i).purposecode.equals(value)) {
                selected = i;
            }
        }
        AreaPickerDialog.setItems(picker, names, selected);
    }
}
