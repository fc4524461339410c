/*
 * Drives the sign-in library through Robolectric. One test walks the whole flow from the kathas
 * list through account creation, sign-out and sign-in, checking analytics and the stored user
 * record. The others check each screen's validation and error labels and LoginActivity's routing.
 * Started screens never launch on their own: the helpers take each started intent, build the
 * matching activity from it and hand its finishing result code back to LoginActivity.
 * Authentication answers asynchronously, so the tests idle the main looper after each submit
 * before checking results.
 */
package com.ixvovex.android.snauthlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.ixvovex.kathasggs.TestSupport;
import com.ixvovex.kathasggs.activity.KathasActivity;
import com.pushwoosh.Pushwoosh;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
    }

    /**
     * Covers the full round trip. The list opens the login screen styled for this app, and a new
     * account ends the flow with RESULT_OK and leaves that user signed in. After signing out, a
     * second pass signs the same user in and leaves a users record filled from the profile and
     * device values.
     */
    @Test
    public void createAccountThenSignInFromTheList() {
        KathasActivity list = Robolectric.buildActivity(KathasActivity.class).setup().get();
        Intent loginIntent = next(list);
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        // PACKAGE_NAME "kathasggs" picks the app's own logo and background colour.
        ImageView logo = login.findViewById(R.id.login_logo);
        assertEquals(com.ixvovex.kathasggs.R.drawable.kathasggs_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(app.getColor(com.ixvovex.kathasggs.R.color.kathasggs_background),
                ((ColorDrawable) login.findViewById(R.id.login_root).getBackground()).getColor());

        String email = "flow@example.com";
        login.findViewById(R.id.continue_email).performClick();
        Activity selection = screen(login, EmailSelectionActivity.class);
        selection.findViewById(R.id.create_account).performClick();
        back(login, selection, Utils.LAUNCH_CREATE_ACCOUNT);

        Activity create = screen(login, CreateAccountActivity.class);
        fill(create, R.id.nameField, "Asha");
        fill(create, R.id.emailAddressField, email);
        fill(create, R.id.passwordField, "secret1");
        create.findViewById(R.id.create_account).performClick();
        // Lets the queued authentication callback run, so the create screen has finished before
        // its result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        back(login, create, Activity.RESULT_OK);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals("auth_create_account_success", lastEvent());

        // Starts the second pass signed out, with a new list and a new login screen.
        Utils.signOut();
        list = Robolectric.buildActivity(KathasActivity.class).setup().get();
        login = Robolectric.buildActivity(LoginActivity.class, next(list)).setup().get();
        login.findViewById(R.id.continue_email).performClick();
        selection = screen(login, EmailSelectionActivity.class);
        selection.findViewById(R.id.signin_email).performClick();
        back(login, selection, Utils.LAUNCH_SIGN_IN);

        Activity signIn = screen(login, EmailLoginActivity.class);
        fill(signIn, R.id.emailAddressField, email);
        fill(signIn, R.id.passwordField, "secret1");
        signIn.findViewById(R.id.signin_email).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        back(login, signIn, Activity.RESULT_OK);
        assertTrue(login.isFinishing());
        assertEquals("auth_on_login_success", lastEvent());
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        List<Bundle> params = FirebaseAnalytics.getInstance(app).getEventParams();
        // The last analytics event carries the signed-in user's uid as its user_id parameter.
        assertEquals(user.getUid(), params.get(params.size() - 1).getString("user_id"));

        // The record under users/<uid> must hold the name given at creation, the email, the app
        // name, and the device and push values exposed by Utils and Pushwoosh.
        Map<?, ?> record = (Map<?, ?>) FirebaseDatabase.getInstance().getReference("users/" + user.getUid()).getValue();
        assertNotNull(record);
        assertEquals("Asha", record.get("name"));
        assertEquals(email, record.get("email"));
        assertEquals("kathasggs", record.get("app"));
        assertEquals(Utils.getDeviceName(), record.get("device"));
        assertEquals(Utils.deviceIP, record.get("ip"));
        assertEquals(Pushwoosh.getInstance().getHwid(), record.get("pushwooshHWID"));
        assertEquals(Pushwoosh.getInstance().getPushToken(), record.get("pushwooshDeviceToken"));
    }

    /**
     * An empty form flags all three fields, and then only a malformed email is flagged. After
     * that, a three-letter password draws the weak-password message and an address registered
     * beforehand draws the already-in-use message. Both messages appear under the password field,
     * and the screen stays open.
     */
    @Test
    public void createAccountShowsEachError() {
        Activity a = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        a.findViewById(R.id.create_account).performClick();
        assertVisible(a, R.id.nameFieldValidationText, R.id.emailFieldValidationText, R.id.passwordFieldValidationText);

        fill(a, R.id.nameField, "Ravi");
        fill(a, R.id.emailAddressField, "not-an-email");
        fill(a, R.id.passwordField, "secret1");
        a.findViewById(R.id.create_account).performClick();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.nameFieldValidationText).getVisibility());
        assertVisible(a, R.id.emailFieldValidationText);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.passwordFieldValidationText).getVisibility());

        fill(a, R.id.emailAddressField, "errors@example.com");
        fill(a, R.id.passwordField, "abc");
        assertPasswordError(a, R.id.create_account, "ERROR_WEAK_PASSWORD");

        // Registering the address outside the screen makes the next attempt with it fail as
        // already in use.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("errors@example.com", "secret1");
        fill(a, R.id.passwordField, "secret2");
        assertPasswordError(a, R.id.create_account, "ERROR_EMAIL_ALREADY_IN_USE");
        assertFalse(a.isFinishing());
    }

    /**
     * Both sign-in failures, a wrong password for a known address and an unknown address, show
     * their message under the password field and leave nobody signed in.
     */
    @Test
    public void signInShowsEachError() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("known@example.com", "secret1");
        // Creating the account signs it in, so it is signed out before the failures are tried.
        Utils.signOut();
        Activity a = Robolectric.buildActivity(EmailLoginActivity.class).setup().get();
        a.findViewById(R.id.signin_email).performClick();
        assertVisible(a, R.id.emailFieldValidationText, R.id.passwordFieldValidationText);

        fill(a, R.id.emailAddressField, "known@example.com");
        fill(a, R.id.passwordField, "wrong12");
        assertPasswordError(a, R.id.signin_email, "ERROR_WRONG_PASSWORD");

        fill(a, R.id.emailAddressField, "nobody@example.com");
        assertPasswordError(a, R.id.signin_email, "ERROR_USER_NOT_FOUND");
        assertFalse(a.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /**
     * The reset screen uses the email validation label for every outcome: the empty-field warning,
     * the reset text for a known address and the user-not-found message for an unknown one.
     */
    @Test
    public void forgotPasswordShowsItsMessage() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("reset@example.com", "secret1");
        Activity a = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        TextView label = a.findViewById(R.id.emailFieldValidationText);
        a.findViewById(R.id.send_password).performClick();
        assertVisible(a, R.id.emailFieldValidationText);

        fill(a, R.id.emailAddressField, "reset@example.com");
        a.findViewById(R.id.send_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.password_reset_text), label.getText().toString());

        fill(a, R.id.emailAddressField, "stranger@example.com");
        a.findViewById(R.id.send_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Utils.getAuthErrorMessage("ERROR_USER_NOT_FOUND"), label.getText().toString());
    }

    /**
     * Both codes other than RESULT_OK are answered against the same first intent. Each starts its
     * matching screen, and neither finishes the login screen, since only RESULT_OK does that.
     */
    @Test
    public void loginRoutesSignInAndForgotPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(login);
        login.findViewById(R.id.continue_email).performClick();
        Intent asked = shadow.getNextStartedActivity();
        shadow.receiveResult(asked, Utils.LAUNCH_SIGN_IN, null);
        assertEquals(EmailLoginActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.receiveResult(asked, Utils.LAUNCH_FORGOT_PASSWORD, null);
        assertEquals(ForgotPasswordActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertFalse(login.isFinishing());
    }

    /**
     * Takes started intents in order and returns the first that names a component, skipping any
     * implicit one; returns null once none are left.
     */
    private static Intent next(Activity a) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) {
                return i;
            }
        }
        return null;
    }

    /**
     * Takes the login screen's next started intent, checks that it opens the expected class and
     * builds that screen fully from it.
     */
    private static Activity screen(Activity login, Class<? extends Activity> type) {
        Intent intent = next(login);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Checks the screen finished with the code and hands that result to the login screen. */
    private static void back(LoginActivity login, Activity from, int code) {
        assertTrue(from.isFinishing());
        assertEquals(code, shadowOf(from).getResultCode());
        // Passing the child's own intent lets the shadow match it to the request it was started
        // with.
        shadowOf(login).receiveResult(from.getIntent(), code, null);
    }

    private static void fill(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void assertVisible(Activity a, int... ids) {
        for (int id : ids) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        }
    }

    /**
     * Submits, lets the auth callback run, then checks that the password label shows the message
     * Utils maps the error code to and that the button is enabled.
     */
    private static void assertPasswordError(Activity a, int button, String code) {
        a.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView label = a.findViewById(R.id.passwordFieldValidationText);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(Utils.getAuthErrorMessage(code), label.getText().toString());
        assertTrue(a.findViewById(button).isEnabled());
    }

    /**
     * Name of the most recent event the analytics instance recorded; throws if none was recorded.
     */
    private String lastEvent() {
        List<String> names = FirebaseAnalytics.getInstance(app).getEventNames();
        return names.get(names.size() - 1);
    }
}
