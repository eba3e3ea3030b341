/*
 * Sends bank card saves, card-number lookups and unbinds as single ApiClient posts, and keeps only
 * the context as state. submitBankInfo forwards every BankInfoResult field under its own key,
 * sending the card number twice.
 */
package com.evsania.hcreditshort.business.bank;

import android.content.Context;

import com.evsania.hcreditshort.api.bank.data.BankInfoResult;
import com.evsania.hcreditshort.net.ApiUrls;
import com.evsania.hcreditshort.platform.net.http.ApiClient;

public class BankApiImpl implements BankApi {

    private final Context context;

    public BankApiImpl(Context context) {
        this.context = context;
    }

    /**
     * operateType 3 sends operatetype 3 along with every other field of the object; null fields
     * are passed to ApiClient.params as they are.
     */
    @Override
    public void submitBankInfo(BankInfoResult bankInfo) {
        // bankcode holds the card number and bankno the bank code, so the number also goes out as
        // banknumber. A debit card (operateType 0) is sent without operatetype.
        ApiClient.post(context, ApiUrls.getInstance().getSaveBankUrl(), ApiClient.params(
                "operatetype", bankInfo.operateType == 0 ? null : bankInfo.operateType, "id", bankInfo.id, "bankcode", bankInfo.bankcode,
                "banknumber", bankInfo.bankcode, "bankno", bankInfo.bankno, "bankname", bankInfo.bankname,
                "banktype", bankInfo.banktype, "openprovince", bankInfo.openprovince, "opencity", bankInfo.opencity,
                "repayday", bankInfo.repayday, "validityday", bankInfo.validityday,
                "starttime", bankInfo.starttime, "endtime", bankInfo.endtime), true, 805306373, 805306374);
    }

    @Override
    public void queryBankName(String cardNumber, int expectType) {
        // The card number is sent as banknumber, the same key submitBankInfo uses for it.
        ApiClient.post(context, ApiUrls.getInstance().getBankInfoUrl(),
                ApiClient.params("banknumber", cardNumber, "type", expectType), true, 805306371, 805306372);
    }

    @Override
    public void unbindCard(String id) {
        ApiClient.post(context, ApiUrls.getInstance().getDeleteBankUrl(), ApiClient.params("id", id), true, 805306375, 805306376);
    }
}
