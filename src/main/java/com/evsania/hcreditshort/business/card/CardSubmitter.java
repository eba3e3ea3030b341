/*
 * Contract for ID card recognition and saving; each is an asynchronous request.
 */
package com.evsania.hcreditshort.business.card;

import com.evsania.hcreditshort.model.CardInfo;

/**
 * 身份证: 识别和提交. 结果通过 EventBus 发送
 */
public interface CardSubmitter {

    void requestOcr(String imageId);

    void submit(CardInfo info, String mediaId);
}
