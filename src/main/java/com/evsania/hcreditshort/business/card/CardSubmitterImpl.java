/*
 * Sends ID card recognition and save requests. requestOcr attaches an ApiClient.Call that rebuilds
 * the generic reply as an IDCardResult: it copies retcode, msg and data, then pulls the name and
 * number out of the nested data item. submit only maps CardInfo fields to form keys.
 */
package com.evsania.hcreditshort.business.card;

import android.content.Context;

import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.api.idcard.data.IDCardResult;
import com.evsania.hcreditshort.model.CardInfo;
import com.evsania.hcreditshort.model.IDCardInfo;
import com.evsania.hcreditshort.net.ApiUrls;
import com.evsania.hcreditshort.platform.net.base.ResultItem;
import com.evsania.hcreditshort.platform.net.http.ApiClient;
import com.evsania.hcreditshort.platform.util.StringUtils;

public class CardSubmitterImpl implements CardSubmitter {

    private final Context context;

    public CardSubmitterImpl(Context context) {
        this.context = context;
    }

    @Override
    public void requestOcr(String imageId) {
        ApiClient.post(context, ApiUrls.getInstance().getIdCardUrl(), ApiClient.params("imageid", imageId), true,
                805306371, 805306372, new ApiClient.Call() {
                    @Override
                    public Object onResult(DynaCommonResult result) {
                        // A new object is built because the callback receives a plain
                        // DynaCommonResult, and IDCardResult is its subclass.
                        IDCardResult card = new IDCardResult();
                        card.retcode = result.retcode;
                        card.msg = result.msg;
                        card.data = result.data;
                        Object data = result.data.get("data");
                        // Anything other than a nested item, such as a missing key, leaves
                        // idCardInfo null.
                        if (data instanceof ResultItem) {
                            ResultItem item = (ResultItem) data;
                            // The camelCase key wins when it is non-empty; otherwise the lowercase
                            // key is read. For example, with cardName empty and cardname set, the
                            // cardname value is used, and the same rule picks the number.
                            String name = StringUtils.isEmpty(item.getString("cardName")) ? item.getString("cardname") : item.getString("cardName");
                            String no = StringUtils.isEmpty(item.getString("cardNo")) ? item.getString("cardno") : item.getString("cardNo");
                            // idCardInfo stays null when the server recognised nothing
                            if (StringUtils.isNotEmpty(name) || StringUtils.isNotEmpty(no)) {
                                card.idCardInfo = new IDCardInfo();
                                card.idCardInfo.cardName = name;
                                card.idCardInfo.cardNo = no;
                            }
                        }
                        return card;
                    }
                });
    }

    @Override
    public void submit(CardInfo info, String mediaId) {
        // The front and back image ids and infoSource map to posimageid, oppimageid and entertype.
        ApiClient.post(context, ApiUrls.getInstance().getSaveCardUrl(), ApiClient.params("cardname", info.realName,
                "cardno", info.idCardNo, "posimageid", info.frontImageId, "oppimageid", info.backImageId,
                "entertype", info.infoSource, "starttime", info.starttime, "endtime", info.endtime, "mediaid", mediaId),
                true, 805306369, 805306370);
    }
}
