// Stand-in for Pushwoosh's com.pushwoosh.Pushwoosh (not served by any registry here): no push
// service is reached; registration succeeds at once with a hardware id and a push token that are
// each made once per process and stay the same afterwards.
package com.pushwoosh;

import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;

import java.util.UUID;

public class Pushwoosh {
    private static Pushwoosh instance;

    private String hwid;
    private String pushToken;

    private Pushwoosh() {
    }

    public static synchronized Pushwoosh getInstance() {
        if (instance == null) {
            instance = new Pushwoosh();
        }
        return instance;
    }

    /** Registers and calls the callback at once, on this thread. */
    public void registerForPushNotifications(Callback<String> callback) {
        if (callback != null) {
            // Always reports success, while the real registration reaches the service and can
            // fail.
            callback.process(new Result<String>(true));
        }
    }

    public synchronized String getHwid() {
        if (hwid == null) {
            hwid = UUID.randomUUID().toString();
        }
        return hwid;
    }

    public synchronized String getPushToken() {
        if (pushToken == null) {
            pushToken = UUID.randomUUID().toString().replace("-", "");
        }
        return pushToken;
    }
}
