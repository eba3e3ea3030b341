// Stand-in for the ShareSDK social sharing SDK (ShareSDK); this is not that SDK's code.
package cn.sharesdk.framework;

import android.content.Context;

/**
 * Only remembers the context; the app shares through the system chooser.
 */
public class ShareSDK {

    private static Context context;

    public static void initSDK(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
