/*
 * Shows the signed-in user's cards in two lists: savings cards under key 1 and credit cards under
 * key 2 of the parsed map. Add-card entries are shown or hidden depending on the card counts.
 * Loading starts in onCreateView: loadBankList asks ArchiveModel, and handleMessage parses the
 * reply, fills both adapters and switches between the list layout and the no-network view. Card
 * and add taps open ArchivesActivity with 1000, the same value onActivityResult tests as its
 * request code; a returned isSuccess of true triggers a fresh load. The first savings card is also
 * saved locally on a worker thread.
 */
package com.evsania.hcreditshort.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.ArchivesActivity;
import com.evsania.hcreditshort.activity.adapter.BankAdapter;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.business.archive.ArchiveModel;
import com.evsania.hcreditshort.dao.BankUserRrecord;
import com.evsania.hcreditshort.model.BankInfo;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.util.ListUtils;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.net.http.ApiClient;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.ParseUtils;
import com.evsania.hcreditshort.utils.StatisticsUtils;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.view.NoNetRefreshView;

import java.util.ArrayList;
import java.util.Map;

/**
 * 我的银行卡列表
 * 
 * 
 */
public class MyBankListFragment extends BasicFragment implements View.OnClickListener {

	/**
	 * Cached, so a re-created view reuses the inflated layout and does not start another load.
	 */
	private View rootView;

	/**
	 * Wraps both lists. It stays hidden until a successful response, then it replaces noNetView.
	 */
	private View listLayout;
	private ArchiveModel bankListService;
	/**
	 * Two instances of the same adapter class, one per list. Each instance's click listener
	 * decides where a tap leads.
	 */
	private BankAdapter bankAdapter;
	private BankAdapter creditAdapter;

	private ListView bankListView;
	private ListView creditListView;
	private NoNetRefreshView noNetView;
	private Activity activity;

	/**
	 * A null map leaves both lists untouched. Each adapter is cleared before data is added, so a
	 * reload replaces the rows instead of appending to them.
	 */
	private void showBankList(Map<Integer, ArrayList<BankInfo>> data) {
		if (data != null) {
			ArrayList<BankInfo> bankList = data
					.get(1);
			if (ListUtils.isEmpty(bankList)) {
				bankAdapter.clearData();
				bankAdapter.notifyDataSetChanged();
				showAddBankEntry();
			} else {
				bankAdapter.clearData();
				bankAdapter.addData(bankList);
				bankAdapter.notifyDataSetChanged();
				hideAddBankEntry();
				// Only the first savings card in the list is persisted, through saveBankRecord.
				saveBankRecord(bankList.get(0));
			}

			ArrayList<BankInfo> creditList = data
					.get(2);
			if (ListUtils.isEmpty(creditList)) { // 没有信用卡
				creditAdapter.clearData();
				creditAdapter.notifyDataSetChanged();
				showAddCreditEntry();
			} else {
				creditAdapter.clearData();
				creditAdapter.addData(creditList);
				creditAdapter.notifyDataSetChanged();
				// The credit add row hides at five or more cards. With 4 cards it stays visible;
				// with 5 it is hidden.
				if (creditList.size() >= 5) {
					hideAddCreditEntry();
				} else {
					showAddCreditEntry();
				}
			}
		}

	}

	private void initViews() {
		rootView.findViewById(R.id.header_back).setOnClickListener(this);
		((TextView) rootView.findViewById(R.id.header_title))
				.setText(R.string.my_bank_list_title);

		noNetView = (NoNetRefreshView) rootView
				.findViewById(R.id.load_error_view);
		noNetView.findViewById(R.id.click_to_reload).setOnClickListener(this);

		rootView.findViewById(R.id.tv_add_bank).setOnClickListener(this);
		rootView.findViewById(R.id.tv_add_credit).setOnClickListener(this);

		// 银行卡列表
		bankAdapter = new BankAdapter(activity);

		bankListView = (ListView) rootView.findViewById(R.id.bank_list_view);
		listLayout = rootView.findViewById(R.id.sll_list_layout);
		// The list and the error view both start hidden; only the loading dialog shows until
		// handleMessage picks one of them.
		listLayout.setVisibility(View.GONE);
		noNetView.setVisibility(View.GONE);

		NavigationUtils.setupListView(bankListView);
		bankListView.setAdapter(bankAdapter);

		bankAdapter.setOnBankClickListener(new BankAdapter.OnBankClickListener() {

			@Override
			public void onBankClick(BankInfo bankInfo) {
				// Savings-card taps pass no extras and do not use the tapped card, unlike the
				// credit-card taps below.
				ActivityNavigator.start(activity, ArchivesActivity.class, 101,1000);
				StatisticsUtils.addRecord("E00105",null);
			}
		});

		// 信用卡列表
		creditAdapter = new BankAdapter(activity);
		creditListView = (ListView) rootView.findViewById(R.id.credit_list_view);
		NavigationUtils.setupListView(creditListView);
		creditListView.setAdapter(creditAdapter);
		creditAdapter.setOnBankClickListener(new BankAdapter.OnBankClickListener() {
			@Override
			public void onBankClick(BankInfo bankInfo) {
				Bundle b = new Bundle();
				// The card goes under "bankinfo", the key that MyCreditDetailFragment.fillBankInfo
				// reads from its host intent.
				b.putSerializable("bankinfo", bankInfo);
				ActivityNavigator.start(activity, ArchivesActivity.class, 26,1000, b);
				StatisticsUtils.addRecord("E00107", null);
			}
		});

	}

	private void showAddBankEntry() {
		rootView.findViewById(R.id.ll_add_bank_wrap).setVisibility(View.VISIBLE);
	}

	private void showAddCreditEntry() {
		rootView.findViewById(R.id.ll_add_credit_wrap).setVisibility(View.VISIBLE);
	}

	private void hideAddBankEntry() {
		rootView.findViewById(R.id.ll_add_bank_wrap).setVisibility(View.GONE);
	}

	private void hideAddCreditEntry() {
		rootView.findViewById(R.id.ll_add_credit_wrap).setVisibility(View.GONE);
	}

	void loadBankList() {
		// The outcome arrives in handleMessage as one of the success, failure or no-network codes.
		showLoadingDialog(R.string.base_dialog_text_loading);
		bankListService.queryBankList();
	}

	@Override
	protected void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == 1610612749) { // 获取银行列表成功
			@SuppressWarnings("all")
			DynaCommonResult res = (DynaCommonResult) msg.obj;
			// A non-200 retcode closes the whole host activity right after the toast.
			if (res.retcode != 200) {
				showToast(res.msg);
				activity.finish();
			} else {
				// A parse exception is only logged, and the views still switch to the list layout,
				// which then shows whatever the adapters already held.
				try {
					Map<Integer, ArrayList<BankInfo>> data = ParseUtils
							.parseBankCards(res.data);
					showBankList(data);
				} catch (Exception e) {
					Logger.debug(TAG, e.getMessage());
				}
				noNetView.stopLoading();
				noNetView.setVisibility(View.GONE);
				listLayout.setVisibility(View.VISIBLE);
			}

		} else if (msg.what == 1610612750) {
			// On request failure the error view, with its reload button, replaces the list.
			showToast(R.string.base_network_error);
			noNetView.setVisibility(View.VISIBLE);
			noNetView.stopLoading();
			listLayout.setVisibility(View.GONE);
		} else if(msg.what==ApiClient.NO_NETWORK){
			// Same switch as the failure case but without a toast, for ApiClient.NO_NETWORK.
			noNetView.setVisibility(View.VISIBLE);
			noNetView.stopLoading();
			listLayout.setVisibility(View.GONE);
		}
	}

	void saveBankRecord(final BankInfo bankInfo) {
		// The database work runs off the UI thread. A new thread starts on each successful load
		// that has a savings card.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The account id is read on the worker thread and becomes the key that the delete
				// below uses.
				BankUserRrecord record = new BankUserRrecord(
						UserContext.getCurrentUser().getAccountId(),
						bankInfo.bankcode, bankInfo.banknumber,
						bankInfo.bankname, bankInfo.banktype,
						bankInfo.openprovince, bankInfo.opencity);
				record.bankLogo = bankInfo.bankLogo;
				record.bankBackground = bankInfo.bankBackground;
				// 删除原有记录
				BankUserRrecord.deleteAll(BankUserRrecord.class,
						"accountId = ?", record.accountId);
				// Deleting by accountId before saving leaves one stored record per account after
				// each save.
				BankUserRrecord.save(record);
			}
		}).start();
	}

	@Override
	protected void initServices() {
		bankListService = ServiceManager.getService(ArchiveModel.class);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads only when the request code is 1000, the result is RESULT_OK, data is non-null
		// and isSuccess is true.
		if (requestCode == 1000) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				if (data.getBooleanExtra("isSuccess", false)) { // 重新请求数据
					loadBankList();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back:
			activity.finish();
			break;
		case R.id.click_to_reload:
			// Starts the spinner before the request; each branch in handleMessage calls
			// stopLoading.
			noNetView.startLoading();
			loadBankList();
			break;
		case R.id.tv_add_bank: // 添加储蓄卡
			StatisticsUtils.addRecord("E00104",null);
			Bundle b = new Bundle();
			b.putInt("from", 0);
			ActivityNavigator.start(activity, ArchivesActivity.class, 101,
					1000,b);
			break;
		case R.id.tv_add_credit: // 添加信用卡
			StatisticsUtils.addRecord("E00106",null);
			ActivityNavigator.start(activity, ArchivesActivity.class, 11,1000);
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// First creation logs the page event, builds the views and adapters, and then loads. The
		// load must come after initViews because showBankList uses both adapters.
		if (rootView == null) {
			activity = getActivity();
			rootView = activity.getLayoutInflater().inflate(
					R.layout.fragment_my_bank_list, null);
			logEvent("P00030");
			initViews();
			loadBankList();
		} else {
			// 缓存的rootView需要判断是否已经被加过parent，
			// 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}

		return rootView;
	}
}
