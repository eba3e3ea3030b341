/*
 * Builds the "more" settings screen: it inflates the layout once, wires each menu row to onClick,
 * and routes taps to the store listing, to login or registration, to web pages whose URLs come
 * from SharedPrefs, or to a version check. The version check is asynchronous. checkVersion asks
 * the account service, and the reply arrives later in handleMessage, which either shows a toast or
 * passes the parsed VersionRecord to showUpdateDialog. activity is captured in onCreateView before
 * initViews, and the click and update paths depend on it.
 */
package com.evsania.hcreditshort.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.activity.LoginActivity;
import com.evsania.hcreditshort.activity.RegisterActivity;
import com.evsania.hcreditshort.activity.VerifyActivity;
import com.evsania.hcreditshort.activity.WebActivity;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.business.account.AccountService;
import com.evsania.hcreditshort.dao.VersionRecord;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.net.base.ResultItem;
import com.evsania.hcreditshort.utils.ActivityNavigator;
import com.evsania.hcreditshort.utils.ParseUtils;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.view.ItemEnterView;

/**
 *更多页面组件
 * 
 */
public class MoreInfoFragment extends BasicFragment implements
		View.OnClickListener {

	/**
	 * Cached across onCreateView calls, so views and listeners are set up only once per fragment
	 * instance.
	 */
	private View rootView;

	/** 版本服务 */
	private AccountService versionService;
	/**
	 * Host activity, assigned on the first onCreateView. It is null before then, so initViews,
	 * onClick and showUpdateDialog must not run earlier.
	 */
	private Activity activity;

	private void initViews() {
		rootView.findViewById(R.id.header_back).setOnClickListener(this);
		((TextView) rootView.findViewById(R.id.header_title)).setText(R.string.more_title);
		rootView.findViewById(R.id.item_feed_bank).setOnClickListener(this);
		rootView.findViewById(R.id.item_go_praise).setOnClickListener(this);
		rootView.findViewById(R.id.item_about_sina_if).setOnClickListener(this);
		rootView.findViewById(R.id.item_protocol).setOnClickListener(this);
		// The protocol row keeps its listener but is hidden together with view_pro, so its case in
		// onClick is reached only if these two lines change.
		rootView.findViewById(R.id.item_protocol).setVisibility(View.GONE);
		rootView.findViewById(R.id.view_pro).setVisibility(View.GONE);
		rootView.findViewById(R.id.item_statement).setOnClickListener(this);
		rootView.findViewById(R.id.item_follow_on_wechat).setOnClickListener(
				this);
		ItemEnterView versionView = (ItemEnterView) rootView
				.findViewById(R.id.item_version);
		versionView.setOnClickListener(this);
		// Shows the app's version name with a leading "V"; the about page's query string reuses
		// the same text.
		versionView.setDescText("V" + KeyboardUtils.getVersionName(activity));

	}

	private void showUpdateDialog(VersionRecord v) {
		//强更
		if (v.force == 1) {
			// A force value of 1 calls the three-argument overload with false; every other value
			// uses the two-argument overload.
			NavigationUtils.showUpdateDialog(activity,v,false);
		} else {
			NavigationUtils.showUpdateDialog(activity, v);
		}
	}

	private void checkVersion(boolean showLoading) {
		if (showLoading) {
			showLoadingDialog(R.string.base_dialog_text_check_version);
		}
		// This only sends the request. The result comes back as a message to handleMessage.
		versionService.checkVersion(1);
	}

	@Override
	protected void handleMessage(Message msg) {
		super.handleMessage(msg);
		// obj holds a DynaCommonResult. Two cases end in the "already latest" toast: retcode 200
		// with no parsed record, and retcode 1000013. Any other retcode shows the server's msg.
		if (msg.what == 268435567) {// 版本查询成功
			@SuppressWarnings("all")
			DynaCommonResult res = (DynaCommonResult) msg.obj;
			if (200 == res.retcode) {
				VersionRecord v = ParseUtils.parseVersion((ResultItem) res.data
						.get("data"));

				if (v == null) {
					showToast("您已是最新版本，无需升级");
				} else {
					// promptRate -1 suppresses the dialog. Both 0 and every other value show it.
					if (v.promptRate == 0) {// 当前不存在提示
						showUpdateDialog(v);
					} else if (v.promptRate == -1) {// 不提示
					} else {// 显示
						showUpdateDialog(v);
					}
				}
			}else if(res.retcode==1000013){
				showToast("您已是最新版本，无需升级");
			}else {
				showToast(res.msg);
			}
		} else if (msg.what == 268435578) {
			// The other version-check message code shows a generic server-error toast instead of
			// any result.
			showToast(R.string.base_server_error_tip);
		}
	}


	@Override
	protected void initServices() {
		// Must run before any version check, because checkVersion dereferences versionService.
		versionService = ServiceManager.getService(AccountService.class);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back:
			activity.finish();
			break;
		case R.id.item_go_praise:// 去评分
			Uri uri = Uri.parse("market://details?id="
					+ KeyboardUtils.getPackageName(activity, "com.evsania.hcreditshort"));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		case R.id.item_feed_bank:
			// A logged-in user goes to VerifyActivity. Otherwise the stored key_register_success
			// flag chooses login over registration, and both receive from=4.
			if (UserContext.isLoggedIn()) {
				ActivityNavigator.start(activity,VerifyActivity.class,19);
			} else {
				Bundle b = new Bundle();
				b.putInt("from", 4);
				if (SharedPrefs.getBoolean("key_register_success")) {
					NavigationUtils.startActivity(activity, LoginActivity.class, b,
							false);
				} else {
					NavigationUtils.startActivity(activity, RegisterActivity.class, b,
							false);
				}
			}

			break;
		case R.id.item_statement:

			Bundle b = new Bundle();
			// The URL is read from SharedPrefs at tap time, so a newly stored value takes effect
			// without recreating the view. WebActivity receives url and title extras.
			b.putString("url", SharedPrefs.getString("disclaimer_url"));
			b.putString("title",
					activity.getString(R.string.more_statement_lable));
			NavigationUtils.startActivity(activity, WebActivity.class, b, false);
			break;
		case R.id.item_protocol:

			Bundle b1 = new Bundle();
			b1.putString("url", SharedPrefs.getString("loan_agrennment_url"));
			b1.putString("title",
					activity.getString(R.string.more_protocol_lable));
			NavigationUtils.startActivity(activity, WebActivity.class, b1, false);

			break;
		case R.id.item_about_sina_if:
			Bundle b2 = new Bundle();
			b2.putString("title",
					getString(R.string.about_evsania_title));
			String versionText = "V" + KeyboardUtils.getVersionName(activity);
			b2.putString(
					"url",
					SharedPrefs.getString("about_url").concat(
							"?version=" + versionText));
			NavigationUtils.startActivity(activity, WebActivity.class, b2, false);
			break;
		case R.id.item_follow_on_wechat:
			Bundle b3 = new Bundle();
			b3.putString("url", SharedPrefs.getString("faq_follow_weixin_url"));
			b3.putString("title",
					activity.getString(R.string.more_fragment_follow_wechat));
			NavigationUtils.startActivity(activity, WebActivity.class, b3, false);
			break;
		case R.id.item_version:
			checkVersion(true);
			break;

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// On first creation the layout is inflated with a null parent and initViews runs; later
		// calls reuse the cached view.
		if (rootView == null) {
			activity = getActivity();
			rootView = activity.getLayoutInflater().inflate(
                    R.layout.fragment_more_info, null);
			initViews();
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
