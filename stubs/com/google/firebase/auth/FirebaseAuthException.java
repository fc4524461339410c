// Stand-in for Firebase's com.google.firebase.auth.FirebaseAuthException (not served by any
// registry here): a sign-in failure carrying an error code such as ERROR_WRONG_PASSWORD.
package com.google.firebase.auth;

/**
 * This extends Exception, whereas the real class extends FirebaseException.
 */
public class FirebaseAuthException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
