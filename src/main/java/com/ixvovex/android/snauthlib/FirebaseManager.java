package com.ixvovex.android.snauthlib;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Static holder for the database reference; createInstance must run before saveUserInfo.
 */
public class FirebaseManager {

    private static DatabaseReference database;

    public static void createInstance() {
        database = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Writes the signed-in user's record under users/&lt;uid&gt;; does nothing when no one is signed in.
     */
    public static void saveUserInfo() {
        FirebaseUser user = Utils.getFirebaseUser();
        // Also returns when createInstance has not run yet, so an early call writes nothing and
        // does not fail.
        if (user == null || database == null) {
            return;
        }
        Map<String, Object> info = new HashMap<>();
        info.put("name", user.getDisplayName());
        info.put("email", user.getEmail());
        info.put("app", Utils.appIdentifier);
        info.put("device", Utils.getDeviceName());
        info.put("ip", Utils.deviceIP);
        info.put("pushwooshHWID", Utils.pushwooshHWID);
        info.put("pushwooshDeviceToken", Utils.pushwooshDeviceToken);
        // setValue replaces the whole node at users/<uid>, so any child not in this map is
        // removed.
        database.child("users").child(user.getUid()).setValue(info);
    }
}
