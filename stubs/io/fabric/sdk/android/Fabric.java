// Stand-in for Fabric's io.fabric.sdk.android.Fabric (not served by any registry here): no
// report service is reached; it only records that it was started.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric instance;

    private Fabric() {
    }

    /**
     * The kits are ignored here, while the real Fabric starts each one.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
        }
        return instance;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }
}
