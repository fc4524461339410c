// Stand-in for Fabric's io.fabric.sdk.android.Kit (not served by any registry here): the base of
// the kits that Fabric starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
