// Stand-in for Firebase's com.google.firebase.auth.FirebaseAuth (not served by any registry
// here): the sign-in service is not rebuilt; accounts are kept in memory (email -> password and
// user) and failures carry the service's error codes.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class FirebaseAuth {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static FirebaseAuth instance;

    /**
     * Accounts live only in memory, so they vanish with the process, and the current user is not
     * restored on restart.
     */
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    /**
     * Needs no initialised FirebaseApp here, whereas Firebase's getInstance throws
     * IllegalStateException when the default app was never initialised.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (!isEmail(email)) {
            // Failures are plain FirebaseAuthException tasks completed at once. Firebase uses
            // subclasses such as FirebaseAuthWeakPasswordException, and its tasks complete after a
            // server call.
            return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        }
        if (password == null || password.length() < 6) {
            return fail("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more.");
        }
        String key = key(email);
        if (users.containsKey(key)) {
            return fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email.trim());
        passwords.put(key, password);
        users.put(key, user);
        currentUser = user;
        return Tasks.forResult(result(user));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!isEmail(email)) {
            return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        }
        String key = key(email);
        if (!users.containsKey(key)) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        }
        if (!passwords.get(key).equals(password)) {
            return fail("ERROR_WRONG_PASSWORD", "The password is invalid.");
        }
        currentUser = users.get(key);
        return Tasks.forResult(result(currentUser));
    }

    /** Succeeds for a known email; no mail is sent. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!isEmail(email)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_EMAIL",
                    "The email address is badly formatted."));
        }
        if (!users.containsKey(key(email))) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier."));
        }
        return Tasks.forResult(null);
    }

    private static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static AuthResult result(FirebaseUser user) {
        return () -> user;
    }

    private static Task<AuthResult> fail(String code, String message) {
        return Tasks.forException(new FirebaseAuthException(code, message));
    }
}
