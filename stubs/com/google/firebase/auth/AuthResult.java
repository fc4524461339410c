// Stand-in for Firebase's com.google.firebase.auth.AuthResult (not served by any registry here):
// the outcome of a successful sign-in or account creation.
package com.google.firebase.auth;

/**
 * Only getUser here. The real interface also has getAdditionalUserInfo and getCredential.
 */
public interface AuthResult {
    FirebaseUser getUser();
}
