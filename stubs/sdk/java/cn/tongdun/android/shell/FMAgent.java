// Stand-in for the Tongdun device-fingerprint SDK (FMAgent); this is not that SDK's code.
package cn.tongdun.android.shell;

import android.content.Context;
import android.content.SharedPreferences;

import cn.tongdun.android.shell.exception.FMException;

import java.util.UUID;

/**
 * The device token is a random id made once per install and kept in a private preferences file.
 */
public class FMAgent {

    private static final String PREFS = "fm_agent";
    private static final String KEY_TOKEN = "device_token";

    private static String env;

    public static void init(Context context, String environment) throws FMException {
        if (context == null) {
            throw new FMException("context is null");
        }
        // The environment is stored but never read, unlike the Tongdun SDK, where it selects
        // sandbox or production.
        env = environment;
    }

    public static String onEvent(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
