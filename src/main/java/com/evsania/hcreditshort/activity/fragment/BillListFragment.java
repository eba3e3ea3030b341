/*
 * Shows the user's loans as one text line each, fetched page by page from LoanService, and swaps
 * the list for a detail panel when a loan is tapped. Replies arrive in handleMessage, where the
 * message code picks the branch: one appends a page of bills, one fills the loan summary and shows
 * the detail panel, and one rebuilds the installment lines. The bills list and the ArrayAdapter
 * grow together, so adapter row i is bills.get(i). Back closes the detail panel first and only
 * then finishes the activity.
 */
package com.evsania.hcreditshort.activity.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.business.loan.LoanService;
import com.evsania.hcreditshort.dao.CashPurposeRecord;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.net.base.ResultItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的借款 (OrderActivity 默认类型 7): 借款列表, 点一笔看详情和分期
 */
public class BillListFragment extends BasicFragment {

    /**
     * A page holding exactly this many bills is taken to mean more may follow, so the next page is
     * requested.
     */
    private static final int PAGE_SIZE = 20;

    private LoanService loanService;
    private View rootView;
    private ArrayAdapter<String> adapter;
    /**
     * Raw records behind the adapter's strings, index for index. The click handler reads the loan
     * id from here.
     */
    private final List<ResultItem> bills = new ArrayList<>();
    /**
     * Starts at 0 and grows by one each time a full page arrives.
     */
    private int page;

    @Override
    protected void initServices() {
        loanService = ServiceManager.getService(LoanService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bill_list, container, false);
        rootView.findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ListView list = (ListView) rootView.findViewById(R.id.lv_bills);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // One tap sends two requests. The detail panel appears when the summary reply
                // arrives, and the installment reply fills its lines, in whichever order the two
                // replies come.
                String loanId = bills.get(position).getString("id");
                showLoadingDialog(R.string.unapproved_loading);
                loanService.queryBillInfo(loanId);
                loanService.queryBillPeriods(loanId);
            }
        });
        showLoadingDialog(R.string.unapproved_loading);
        loanService.queryBills(page);
        return rootView;
    }

    /** Back leaves a bill's detail for the list, and the list for the page before. */
    @Override
    public void onBackPressed() {
        if (rootView.findViewById(R.id.sv_bill_detail).getVisibility() == View.VISIBLE) {
            showDetail(false);
        } else {
            getActivity().finish();
        }
    }

    private void showDetail(boolean detail) {
        rootView.findViewById(R.id.sv_bill_detail).setVisibility(detail ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.lv_bills).setVisibility(detail ? View.GONE : View.VISIBLE);
    }

    /**
     * Any code not listed here shows as UNPAID.
     */
    private String status(String code) {
        switch (code) {
            case "REPAYMENT": return getString(R.string.bill_status_REPAYMENT);
            case "OVERDUE": return getString(R.string.bill_status_OVERDUE);
            case "WITHDRAWING": return getString(R.string.bill_status_WITHDRAWING);
            case "SETTLED": return getString(R.string.bill_status_SETTLED);
            case "PAID": return getString(R.string.bill_status_PAID);
            default: return getString(R.string.bill_status_UNPAID);
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // These three codes only show a generic server error toast and change nothing else.
        if (msg.what == 1048584 || msg.what == 1048586 || msg.what == 1048588) {
            showToast(R.string.base_server_error_tip);
            return;
        }
        // Any other code is left to the superclass call above.
        if (msg.what != 1048583 && msg.what != 1048585 && msg.what != 1048587) {
            return;
        }
        DynaCommonResult result = (DynaCommonResult) msg.obj;
        // A non-200 retcode shows the server's message and leaves the screen unchanged.
        if (result.retcode != 200) {
            showToast(result.msg);
            return;
        }
        if (msg.what == 1048583) {
            List<ResultItem> more = result.data.getItems("data");
            // Each bill goes into both bills and the adapter together, which keeps them aligned.
            for (ResultItem bill : more) {
                bills.add(bill);
                adapter.add(getString(R.string.bill_item, bill.getString("loantime"), bill.getString("applyamount"), status(bill.getString("status"))));
            }
            rootView.findViewById(R.id.tv_bill_empty).setVisibility(bills.isEmpty() ? View.VISIBLE : View.GONE);
            // Example: 20 bills on page 0 requests page 1; if page 1 brings 7, loading stops with
            // 27 bills. Because the next request is sent from here, every page loads in turn
            // without scrolling. A total that is a multiple of 20 ends with one request that
            // returns an empty page.
            if (more.size() == PAGE_SIZE) {
                loanService.queryBills(++page);
            }
        } else if (msg.what == 1048587) {
            ResultItem info = (ResultItem) result.data.get("data");
            String purpose = info.getString("purpose");
            // Replaces the purpose code with its local name. With several matching records the
            // last one wins, and with none the raw code is shown.
            for (CashPurposeRecord record : CashPurposeRecord.find(CashPurposeRecord.class, "purposecode = ?", purpose)) {
                purpose = record.purposename;
            }
            ((TextView) rootView.findViewById(R.id.tv_bill_info)).setText(getString(R.string.bill_info, info.getString("applyamount"),
                    info.getString("totalperiod"), purpose, info.getString("surplusAmount"), info.getItems("payments").size()));
            showDetail(true);
        } else {
            LinearLayout periods = (LinearLayout) rootView.findViewById(R.id.ll_bill_periods);
            // Cleared first, so tapping another bill replaces the previous bill's lines instead of
            // adding to them.
            periods.removeAllViews();
            for (ResultItem period : result.data.getItems("data")) {
                TextView line = new TextView(getActivity());
                line.setPadding(0, 16, 0, 16);
                line.setText(getString(R.string.bill_period, period.getString("period"), period.getString("repaytime"),
                        period.getString("amount"), status(period.getString("status"))));
                periods.addView(line);
            }
        }
    }
}
