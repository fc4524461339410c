/*
 * Signs in an existing user with email and password through Firebase after local checks on both
 * fields. Success sets RESULT_OK, logs "auth_on_login_success" (which also triggers the user-info
 * save in AnalyticsManager) and closes. Failure shows a readable message under the password field
 * and re-enables the button. The forgot-password link closes with Utils.LAUNCH_FORGOT_PASSWORD so
 * the launching screen can open the reset flow.
 */
package com.ixvovex.android.snauthlib;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;

public class EmailLoginActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "EmailLogin";

    private FirebaseAuth mAuth;

    private Button mSignInButton;
    private TextView mForgotPasswordLink;

    private EditText mEmailField;
    private TextView mEmailValidationText;

    private EditText mPasswordField;
    private TextView mPasswordValidationText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_login);

        // Buttons
        mSignInButton = findViewById(R.id.signin_email);
        mForgotPasswordLink = findViewById(R.id.forgotPasswordButton);

        // Fields
        mEmailField = findViewById(R.id.emailAddressField);
        mEmailValidationText = findViewById(R.id.emailFieldValidationText);
        mPasswordField = findViewById(R.id.passwordField);
        mPasswordValidationText = findViewById(R.id.passwordFieldValidationText);

        // Click listeners
        mForgotPasswordLink.setOnClickListener(this);
        mSignInButton.setOnClickListener(this);

        // Authentication
        mAuth = FirebaseAuth.getInstance();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.signin_email) {
            validateInput();
        } else if (i == R.id.forgotPasswordButton) {
            setResult(Utils.LAUNCH_FORGOT_PASSWORD);
            finish();
        }
    }

    private void validateInput() {
        String email = mEmailField.getText().toString();
        String password = mPasswordField.getText().toString();
        // Both checks always run so both hints update in one tap; the request is sent only when
        // both pass.
        boolean isEmailValid = true;
        boolean isPasswordValid = true;
        if (Utils.isValidEmail(email)) {
            mEmailValidationText.setVisibility(View.INVISIBLE);
        } else {
            mEmailValidationText.setVisibility(View.VISIBLE);
            isEmailValid = false;
        }
        if (!TextUtils.isEmpty(password)) {
            mPasswordValidationText.setVisibility(View.INVISIBLE);
        } else {
            mPasswordValidationText.setVisibility(View.VISIBLE);
            isPasswordValid = false;
        }
        if (isEmailValid && isPasswordValid) {
            // Stays disabled until loginResult runs, so repeated taps cannot start duplicate
            // sign-in requests.
            mSignInButton.setText("Please Wait...");
            mSignInButton.setEnabled(false);
            signIn(email, password);
        }
    }

    private void signIn(String email, String password) {
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            loginResult(true, "");
                        }
                        if (!task.isSuccessful()) {
                            Exception e = task.getException();
                            // Non-auth failures (e.g. network) carry no error code
                            String errorCode = e instanceof FirebaseAuthException
                                    ? ((FirebaseAuthException) e).getErrorCode() : "";
                            // For example ERROR_WRONG_PASSWORD maps to the "Your password is
                            // incorrect…" text, while a failure without an auth code maps to
                            // "Unknown error occurred."
                            loginResult(false, Utils.getAuthErrorMessage(errorCode));
                        }
                    }
                });
    }

    private void loginResult(boolean isSuccess, String errorMessage) {
        if (isSuccess) {
            setResult(RESULT_OK);
            // The result is set before finish so the caller receives RESULT_OK; the analytics
            // event reads the now signed-in Firebase user for its id and provider.
            AnalyticsManager.eventAuth("auth_on_login_success");
            finish();
        } else {
            // Any credential error shows in the password hint slot, and the button returns to its
            // idle label for another attempt.
            mPasswordValidationText.setVisibility(View.VISIBLE);
            mPasswordValidationText.setText(errorMessage);
            mSignInButton.setText("Sign In");
            mSignInButton.setEnabled(true);
        }
    }
}
