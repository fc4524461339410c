// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics (not served by any registry
// here): the crash-report kit; Fabric only records that it was started.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public Crashlytics() {
    }
}
