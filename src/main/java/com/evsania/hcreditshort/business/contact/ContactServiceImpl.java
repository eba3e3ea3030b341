/*
 * Sends the three contact strings unchanged to the save-contact URL in one ApiClient.post, along
 * with the two event codes under which the interface says the outcome reaches EventBus; the
 * instance holds nothing but its Context.
 */
package com.evsania.hcreditshort.business.contact;

import android.content.Context;

import com.evsania.hcreditshort.net.ApiUrls;
import com.evsania.hcreditshort.platform.net.http.ApiClient;

public class ContactServiceImpl implements ContactService {

    private final Context context;

    public ContactServiceImpl(Context context) {
        this.context = context;
    }

    @Override
    public void submitContacts(String family, String friend, String colleague) {
        // The field names carry the contact types: 4 family, 6 friend, 7 colleague
        ApiClient.post(context, ApiUrls.getInstance().getSaveContactUrl(),
                ApiClient.params("contact4", family, "contact6", friend, "contact7", colleague), true, 1342177281, 1342177282);
    }
}
