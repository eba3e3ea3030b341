/*
 * Presents the user's bound cards in the shared bottom picker, each labelled by bank name and the
 * tail of its card number, and hands the chosen BankInfo to a listener on OK. The OK handler
 * indexes into the list as it stands at click time, while the labels show it as it stood at the
 * last setSelectedBankNumber call.
 */
package com.evsania.hcreditshort.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.model.BankInfo;
import com.evsania.hcreditshort.platform.util.StringUtils;

import java.util.ArrayList;

/**
 * 从已绑定的银行卡中选一张;列表按引用保存,每次 setSelectedBankNumber 时按当前内容重建
 */
public class BankSelectDialog extends PopupWindow {

    public interface OnBankSelectedListener {
        void onBankSelected(BankInfo bankInfo);
    }

    private Context context;
    private ArrayList<BankInfo> banks;
    private NumberPicker picker;
    private OnBankSelectedListener listener;

    public BankSelectDialog(Context context, ArrayList<BankInfo> banks) {
        this.context = context;
        this.banks = banks;
        View root = AreaPickerDialog.setUp(this, context);
        picker = (NumberPicker) root.findViewById(R.id.view_picker_1);
        setSelectedBankNumber(null);
        root.findViewById(R.id.view_picker_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against the blank placeholder shown for an empty list, whose index equals
                // the list size.
                if (listener != null && picker.getValue() < BankSelectDialog.this.banks.size()) {
                    listener.onBankSelected(BankSelectDialog.this.banks.get(picker.getValue()));
                }
                dismiss();
            }
        });
    }

    public void setOnBankSelectedListener(OnBankSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * 卡号为空或找不到时选中第一张
     */
    public void setSelectedBankNumber(String bankNumber) {
        String[] names = new String[banks.size()];
        int selected = 0;
        for (int i = 0; i < names.length; i++) {
            BankInfo bank = banks.get(i);
            // The label is built from the view_bank_item string with the bank name and the card
            // number taken from four characters before its end.
            names[i] = context.getString(R.string.view_bank_item, bank.bankname,
                    StringUtils.substringFrom(bank.banknumber, String.valueOf(bank.banknumber).length() - 4));
            // A null number never matches, which keeps the first card selected; with duplicate
            // numbers the last one wins.
            if (bankNumber != null && bankNumber.equals(bank.banknumber)) {
                selected = i;
            }
        }
        AreaPickerDialog.setItems(picker, names, selected);
    }
}
