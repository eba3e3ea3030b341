/*
 * Loads the local bank records of one bank type once, at construction, ordered by orderno, and
 * shows them as a grid of icon and name. The same in-memory list also answers lookups by bank
 * code: the count, whether a code exists, and a bank's name. Nothing refills the list after the
 * constructor, so records stored later are not seen by this adapter.
 */
package com.evsania.hcreditshort.activity.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.dao.BankRecord;
import com.evsania.hcreditshort.platform.net.http.image.ImageLoader;
import com.evsania.hcreditshort.platform.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 支持的银行(banktype 1 借记卡, 2 信用卡)网格, 数据来自本地银行列表
 */
public class BankSuperAdapter extends RecyclerView.Adapter<BankSuperAdapter.BankHolder> {

    /**
     * Filled only in the constructor. The grid rows and the code lookups both read from it, so
     * grid position i is banks.get(i).
     */
    private final List<BankRecord> banks = new ArrayList<BankRecord>();

    public BankSuperAdapter(int bankType) {
        // Queries with the where clause banktype = ? and the type as its only argument, ordered by
        // orderno. A null result leaves the list empty instead of failing.
        List<BankRecord> records = BankRecord.find(BankRecord.class, "banktype = ?",
                new String[]{String.valueOf(bankType)}, null, "orderno", null);
        if (records != null) {
            banks.addAll(records);
        }
    }

    public int getBankCount() {
        return banks.size();
    }

    public boolean containsBankCode(String bankCode) {
        return findBank(bankCode) != null;
    }

    /**
     * The bank's name, or "" for an unknown code.
     */
    public String getBankName(String bankCode) {
        BankRecord bank = findBank(bankCode);
        // A known bank whose bankname is null also yields an empty string, so callers never get
        // null.
        return bank == null || bank.bankname == null ? "" : bank.bankname;
    }

    /**
     * Scans the list in order and returns the first record whose bankcode equals the argument, so
     * with duplicate codes the one earliest by orderno wins. A null or empty code returns null
     * without scanning.
     */
    private BankRecord findBank(String bankCode) {
        if (StringUtils.isEmpty(bankCode)) {
            return null;
        }
        for (BankRecord bank : banks) {
            if (bankCode.equals(bank.bankcode)) {
                return bank;
            }
        }
        return null;
    }

    @Override
    public BankHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bank_super, parent, false);
        return new BankHolder(view);
    }

    @Override
    public void onBindViewHolder(BankHolder holder, int position) {
        BankRecord bank = banks.get(position);
        holder.nameText.setText(bank.bankname);
        // A null or empty icon clears the drawable, so a recycled holder does not keep showing the
        // previous bank's icon.
        if (StringUtils.isNotEmpty(bank.icon)) {
            ImageLoader.getInstance().display(holder.itemView.getContext(), bank.icon, holder.iconView);
        } else {
            holder.iconView.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return banks.size();
    }

    static class BankHolder extends RecyclerView.ViewHolder {
        final ImageView iconView;
        final TextView nameText;

        BankHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.item_bank_super_icon);
            nameText = (TextView) itemView.findViewById(R.id.item_bank_super_name);
        }
    }
}
