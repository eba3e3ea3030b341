/*
 * Saves uploaded media by posting both media ids to the save-media URL, the second as mediaid2;
 * the outcome arrives on EventBus under the two codes passed here.
 */
package com.evsania.hcreditshort.business.media;

import android.content.Context;

import com.evsania.hcreditshort.net.ApiUrls;
import com.evsania.hcreditshort.platform.net.http.ApiClient;

public class SubmitManagerImpl implements SubmitManager {

    private final Context context;

    public SubmitManagerImpl(Context context) {
        this.context = context;
    }

    @Override
    public void saveMedia(String mediaId, String secondMediaId) {
        ApiClient.post(context, ApiUrls.getInstance().getSaveMediaUrl(),
                ApiClient.params("mediaid", mediaId, "mediaid2", secondMediaId), true, 1879048193, 1879048194);
    }
}
