// Stand-in for Firebase's com.google.firebase.auth.UserInfo (not served by any registry here):
// one sign-in provider linked to a user.
package com.google.firebase.auth;

/**
 * Only the provider id here. The real interface has more getters.
 */
public interface UserInfo {
    String getProviderId();
}
