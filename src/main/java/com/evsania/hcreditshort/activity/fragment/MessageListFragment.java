/*
 * Shows the user's messages as a paged list, 15 items a page, with pull-to-refresh and automatic
 * load-more. The refresh listener sends the requests; handleMessage reads the refreshing flag to
 * replace or append the returned page, and switches between the list, an empty view and a
 * no-network view. Both share pageIndex and refreshing. Tapping an item opens its URL in
 * WebActivity and records the position, and onResume marks that row read on return.
 */
package com.evsania.hcreditshort.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.andview.refreshview.XRefreshView;
import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.activity.WebActivity;
import com.evsania.hcreditshort.activity.adapter.MessageAdapter;
import com.evsania.hcreditshort.api.system.data.UserMsgResult;
import com.evsania.hcreditshort.business.message.MessageService;
import com.evsania.hcreditshort.model.MessageInfo;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.net.http.ApiClient;
import com.evsania.hcreditshort.view.CustomerFooterView;
import com.evsania.hcreditshort.view.CustomerHeaderView;
import com.evsania.hcreditshort.view.NoNetRefreshView;

/**
 * 消息盒子
 *
 */
public class MessageListFragment extends BasicFragment implements View.OnClickListener {

    private Activity activity;
    private View rootView;
    private RecyclerView recyclerView;
    private XRefreshView refreshView;
    /**
     * True only while a pull-to-refresh request is out. It is set inside the delayed runnable, so
     * it becomes true only when the request is sent.
     */
    private boolean refreshing = false;
    /**
     * Zero-based page number. Refresh resets it to 0 and load-more raises it before the request,
     * so after the first load and two load-mores it is 2, and a reload asks for that same page.
     */
    private int pageIndex = 0;
    /**
     * -1 means no item is waiting to be marked read.
     */
    private int pendingPosition = -1;
    private  MessageAdapter adapter;

    private NoNetRefreshView noNetView;

    private MessageService messageService;

    /**
     * Stores the tapped position before leaving, so onResume can mark that row read when
     * WebActivity returns.
     */
    private MessageAdapter.OnItemClickListener itemClickListener = new MessageAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            pendingPosition = position;
            MessageInfo item = adapter.getItem(position);
            Intent intent = new Intent(activity, WebActivity.class);
            intent.putExtra("url", item.msgopenurl);
            intent.putExtra("title", getString(R.string.msg_center_details));
            startActivity(intent);
        }
    };

    private void initView() {
        noNetView = (NoNetRefreshView) rootView.findViewById(R.id.load_error_view);
        noNetView.findViewById(R.id.click_to_reload).setOnClickListener(this);
        rootView.findViewById(R.id.header_back).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.header_title)).setText(R.string.msg_center_title);
        adapter = new MessageAdapter(activity);
        adapter.setOnItemClickListener(itemClickListener);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Rows are laid out in a single column by LinearLayoutManager; MarginItemDecoration adds
        // the divider height under each row.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.divider_height);
        recyclerView.addItemDecoration(new MarginItemDecoration(margin));

        refreshView = (XRefreshView) rootView.findViewById(R.id.xrefreshview_msg);
        refreshView.setPinnedTime(1500);
        refreshView.setMoveForHorizontal(true);
        refreshView.setPullRefreshEnable(true);
        refreshView.setPullLoadEnable(true);
        refreshView.setAutoLoadMore(true);
        refreshView.setPinnedContent(true);
        /**设置自己的下拉刷新和上拉加载styles*/
        CustomerHeaderView customerHeaderView = new CustomerHeaderView(activity);
        refreshView.setCustomHeaderView(customerHeaderView); // 设置头部
        CustomerFooterView customerFooterView = new CustomerFooterView(activity);
        // The footer is added to the adapter, not set on refreshView.
        adapter.addFooterView(customerFooterView);
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {

            @Override
            public void onRefresh() {
                // Each request is posted 2000 ms later on a Handler bound to the calling thread's
                // looper. The old rows stay until the reply clears them.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshing = true;
                        pageIndex = 0;
                        messageService.loadMessages("", pageIndex, 15);
                    }
                }, 2000);
            }

            @Override
            public void onLoadMore(boolean isSilence) {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // pageIndex moves forward before the request is sent, whatever the reply
                        // turns out to be.
                        pageIndex++;
                        messageService.loadMessages("", pageIndex, 15);

                    }
                }, 2000);
            }
        });
    }

    /**
     * Requests the page in pageIndex again behind a loading dialog; used for the first load and
     * for the reload button.
     */
    void loadCurrentPage() {
        showLoadingDialog(R.string.base_dialog_text_loading);
        messageService.loadMessages("", pageIndex, 15);
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // A non-200 retcode shows a toast and ends a refresh. With 200, an empty list calls
        // setLoadComplete(true). A non-empty page replaces the list after a refresh and is
        // appended otherwise. Each of these replies clears refreshing, so a later load-more
        // appends; NO_NETWORK keeps it for the reload.
        if (msg.what == -1879048189) {
            UserMsgResult data = (UserMsgResult) msg.obj;
            if (200 != data.retcode) {
                showToast(data.msg);
                refreshing = false;
                refreshView.stopRefresh();
            } else {
                if (data.msgList != null && data.msgList.size() > 0) {
                    if (refreshing) {
                        refreshing = false;
                        adapter.clear();
                        adapter.addAll(data.msgList);
                        refreshView.stopRefresh();
                    } else {
                        adapter.addAll(data.msgList);
                        refreshView.stopLoadMore();
                    }
                } else {
                    refreshing = false;
                    refreshView.setLoadComplete(true);
                }

                // After any 200 reply, the empty view and the list switch on the adapter's total
                // count, not on this page's size, so an empty later page leaves the list showing.
                if (adapter.getCount() == 0) {
                    rootView.findViewById(R.id.ll_not_data_wrap).setVisibility(View.VISIBLE);
                    refreshView.setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.ll_not_data_wrap).setVisibility(View.GONE);
                    refreshView.setVisibility(View.VISIBLE);
                }
                // A 200 reply also hides the no-network view left by an earlier NO_NETWORK.
                noNetView.stopLoading();
                noNetView.setVisibility(View.GONE);
            }
        } else if (msg.what == -1879048188) {
            // A failed request shows a network toast and calls setLoadComplete(true), as an empty
            // page does.
            showToast(R.string.base_network_error);
            refreshing = false;
            refreshView.setLoadComplete(true);
        } else if (msg.what == ApiClient.NO_NETWORK) {
            // With no network the list is hidden behind the reload view, whose button calls
            // loadCurrentPage.
            noNetView.setVisibility(View.VISIBLE);
            noNetView.stopLoading();
            refreshView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initServices() {
        messageService = ServiceManager.getService(MessageService.class);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.header_back:
                // Leaving with no unread message sets the current user's message count to 0. The null
                // check skips this when there is no user.
                if (adapter.hasNoUnread() && UserContext.getCurrentUser() != null) {
                    UserContext.getCurrentUser().setMessagecount(0);
                }
                activity.finish();
                break;
            case R.id.click_to_reload:
                noNetView.startLoading();
                loadCurrentPage();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated and loaded only once. When the view is created again, the cached rootView is
        // detached from its old parent and returned.
        if (rootView == null) {
            activity = getActivity();
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_message, null);
            initView();
            loadCurrentPage();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs when the user comes back from WebActivity. Only that row is marked and redrawn, and
        // pendingPosition returns to -1 so a later resume does nothing.
        if (pendingPosition != -1) {
            adapter.markRead(pendingPosition);
            adapter.notifyItemChanged(pendingPosition);
            pendingPosition = -1;
        }
    }

    /**
     * 为RecyclerView在item上加margin
     */
    private class MarginItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing; //item间间隔大小

        public MarginItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only the bottom offset is set, so each item, the last one included, gets spacing
            // below it and none above.
            outRect.bottom = spacing;
        }
    }

}
