// Stand-in for Realm's io.realm.RealmConfiguration (not served by any registry here): every
// configuration opens the same in-memory store of the process.
package io.realm;

import android.content.Context;

public class RealmConfiguration {
    private RealmConfiguration() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
