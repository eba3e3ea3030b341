/*
 * Backs a list of BankInfo rows, each showing a logo, name, card type and the last four digits,
 * and reports a row tap to the OnBankClickListener.
 */
package com.evsania.hcreditshort.activity.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.model.BankInfo;
import com.evsania.hcreditshort.platform.net.http.image.ImageLoader;
import com.evsania.hcreditshort.platform.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的银行卡列表
 */
public class BankAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<BankInfo> banks = new ArrayList<BankInfo>();
    private OnBankClickListener listener;

    public BankAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Neither clearData nor addData calls notifyDataSetChanged, so the caller must do so after
     * changing the list; a null list adds nothing.
     */
    public void clearData() {
        banks.clear();
    }

    public void addData(ArrayList<BankInfo> list) {
        if (list != null) {
            banks.addAll(list);
        }
    }

    public void setOnBankClickListener(OnBankClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return banks.size();
    }

    @Override
    public BankInfo getItem(int position) {
        return banks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view in the row is set on each call, including clearing the
        // logo.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.item_bank, parent, false);
        }
        // The type text shows credit only for banktype 2 and debit for any other value.
        final BankInfo bank = banks.get(position);
        ImageView logoView = (ImageView) convertView.findViewById(R.id.item_bank_logo);
        if (StringUtils.isNotEmpty(bank.bankLogo)) {
            ImageLoader.getInstance().display(activity, bank.bankLogo, logoView);
        } else {
            // Clears a logo left from the bank this recycled row showed before.
            logoView.setImageDrawable(null);
        }
        ((TextView) convertView.findViewById(R.id.item_bank_name)).setText(bank.bankname);
        ((TextView) convertView.findViewById(R.id.item_bank_type)).setText(
                bank.banktype == 2 ? R.string.c_bank_type_credit : R.string.c_bank_type_debit);
        // Spaces are removed before the tail is taken, so "6222 0200 1234 5678" gives "5678". A
        // number of four digits or fewer is shown whole, and a null number shows as empty.
        String number = bank.banknumber == null ? "" : bank.banknumber.replace(" ", "");
        String tail = number.length() > 4 ? number.substring(number.length() - 4) : number;
        ((TextView) convertView.findViewById(R.id.item_bank_number)).setText(
                activity.getString(R.string.c_bank_number_tail, tail));
        // A new listener is set on every bind so the tap reports this row's bank, and listener is
        // read at tap time so it may be set after binding.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBankClick(bank);
                }
            }
        });
        return convertView;
    }

    public interface OnBankClickListener {
        void onBankClick(BankInfo bankInfo);
    }
}
