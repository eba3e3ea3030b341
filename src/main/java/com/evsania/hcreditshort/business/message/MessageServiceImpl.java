/*
 * Fetches system and user message lists and sends feedback through ApiClient.post. For the two
 * list calls, an ApiClient.Call turns the raw DynaCommonResult into a typed result: retcode and
 * msg are copied, then each item of the data array becomes one record with fields copied by key.
 * The converted object is what onResult hands back to ApiClient. The feedback call has no
 * converter and leaves the raw result as it is.
 */
package com.evsania.hcreditshort.business.message;

import android.content.Context;

import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.api.system.data.SystemMsgResult;
import com.evsania.hcreditshort.api.system.data.UserMsgResult;
import com.evsania.hcreditshort.dao.SystemMsgRecord;
import com.evsania.hcreditshort.model.MessageInfo;
import com.evsania.hcreditshort.net.ApiUrls;
import com.evsania.hcreditshort.platform.net.base.ResultItem;
import com.evsania.hcreditshort.platform.net.http.ApiClient;

import java.util.ArrayList;
import java.util.List;

public class MessageServiceImpl implements MessageService {

    private final Context context;

    public MessageServiceImpl(Context context) {
        this.context = context;
    }

    @Override
    public void requestSystemMessages(int type) {
        // Unlike loadMessages, this request passes false as the fourth argument and sends no
        // paging fields; type goes out as a number.
        ApiClient.post(context, ApiUrls.getInstance().getSysMsgListUrl(), ApiClient.params("type", type), false,
                -1879048191, -1879048190, new ApiClient.Call() {
                    @Override
                    public Object onResult(DynaCommonResult result) {
                        SystemMsgResult msgResult = new SystemMsgResult();
                        msgResult.retcode = result.retcode;
                        msgResult.msg = result.msg;
                        // msgList starts empty before the items are read, so a response without a
                        // data array yields an empty list rather than null.
                        msgResult.msgList = new ArrayList<>();
                        List<ResultItem> items = result.data.getItems("data");
                        if (items != null) {
                            for (ResultItem item : items) {
                                SystemMsgRecord record = new SystemMsgRecord();
                                // The server id lands only in the @Ignore field, so it is never
                                // written if this record is saved.
                                record.id = item.getString("id");
                                record.title = item.getString("title");
                                record.content = item.getString("content");
                                record.url = item.getString("url");
                                record.createtime = item.getString("createtime");
                                msgResult.msgList.add(record);
                            }
                        }
                        return msgResult;
                    }
                });
    }

    @Override
    public void loadMessages(String type, int pageIndex, int pageSize) {
        // Page index and size are whatever the caller passes; unlike queryBills in
        // LoanServiceImpl, nothing is fixed here.
        ApiClient.post(context, ApiUrls.getInstance().getUserMsgListUrl(),
                ApiClient.params("type", type, "pageindex", pageIndex, "pagesize", pageSize), true,
                -1879048189, -1879048188, new ApiClient.Call() {
                    @Override
                    public Object onResult(DynaCommonResult result) {
                        UserMsgResult msgResult = new UserMsgResult();
                        msgResult.retcode = result.retcode;
                        msgResult.msg = result.msg;
                        msgResult.msgList = new ArrayList<>();
                        List<ResultItem> items = result.data.getItems("data");
                        if (items != null) {
                            for (ResultItem item : items) {
                                MessageInfo info = new MessageInfo();
                                info.id = item.getString("id");
                                // Server keys differ from the model fields: msgtitle becomes title
                                // and msgcontent becomes content, while msgopenurl keeps its name.
                                info.title = item.getString("msgtitle");
                                info.content = item.getString("msgcontent");
                                info.msgopenurl = item.getString("msgopenurl");
                                info.createtime = item.getString("createtime");
                                // readflag is read as an int into isread, with no conversion to a
                                // boolean.
                                info.isread = item.getInt("readflag");
                                msgResult.msgList.add(info);
                            }
                        }
                        return msgResult;
                    }
                });
    }

    @Override
    public void sendFeedback(String content) {
        // No converter is given, so ApiClient receives no Call for this request.
        ApiClient.post(context, ApiUrls.getInstance().getSuggestUrl(), ApiClient.params("content", content), false,
                -1879048187, -1879048186);
    }
}
