/*
 * Lets the user pick one bank from a list of BankRecord rows in the shared bottom picker popup,
 * and reports its code and name on OK. setSelectedBank rebuilds the wheel from the current list;
 * the constructor calls it once with null so the wheel starts on the first bank.
 */
package com.evsania.hcreditshort.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.evsania.hcreditshort.dao.BankRecord;
import com.evsania.hcreditshort.R;

import java.util.List;

/**
 * 开户行选择
 */
public class BankPickerDialog extends PopupWindow {

    public interface OnBankPickedListener {
        void onBankPicked(String bankCode, String bankName);
    }

    private List<BankRecord> banks;
    private NumberPicker picker;
    private OnBankPickedListener listener;

    public BankPickerDialog(Context context, List<BankRecord> banks) {
        this.banks = banks;
        View root = AreaPickerDialog.setUp(this, context);
        picker = (NumberPicker) root.findViewById(R.id.view_picker_1);
        setSelectedBank(null);
        root.findViewById(R.id.view_picker_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty bank list leaves only the blank placeholder, whose index equals the
                // list size, so this check skips reporting.
                if (listener != null && picker.getValue() < BankPickerDialog.this.banks.size()) {
                    BankRecord bank = BankPickerDialog.this.banks.get(picker.getValue());
                    listener.onBankPicked(bank.bankcode, bank.bankname);
                }
                dismiss();
            }
        });
    }

    public void setOnBankPickedListener(OnBankPickedListener listener) {
        this.listener = listener;
    }

    /**
     * 编码为空或找不到时选中第一项
     */
    public void setSelectedBank(String bankCode) {
        String[] names = new String[banks.size()];
        int selected = 0;
        for (int i = 0; i < names.length; i++) {
            names[i] = banks.get(i).bankname;
            // The loop has no break, so with duplicate codes the last match wins; a null code
            // matches nothing and leaves the first bank selected.
            if (banks.get(i).bankcode.equals(bankCode)) {
                selected = i;
            }
        }
        AreaPickerDialog.setItems(picker, names, selected);
    }
}
