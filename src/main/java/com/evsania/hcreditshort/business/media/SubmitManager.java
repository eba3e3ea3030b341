package com.evsania.hcreditshort.business.media;

/**
 * 视频资料提交. 结果通过 EventBus 发送
 */
public interface SubmitManager {

    /**
     * 保存上传后的视频
     */
    void saveMedia(String mediaId, String secondMediaId);
}
