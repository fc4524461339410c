/*
 * Collects name, email and password, checks them locally, then creates a Firebase email account
 * and sets its display name. Success reports RESULT_OK to the launching screen, logs an analytics
 * event and closes. Failure shows a readable message under the password field and re-enables the
 * button. The sign-in link instead closes with Utils.LAUNCH_SIGN_IN so the caller can open the
 * sign-in screen. The button is disabled while a request is in flight and restored only on
 * failure.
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
import com.google.firebase.auth.UserProfileChangeRequest;

public class CreateAccountActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "EmailLogin";

    private FirebaseAuth mAuth;

    private Button mCreateAccountButton;
    private TextView mSignInLink;

    private EditText mNameField;
    private TextView mNameValidationText;

    private EditText mEmailField;
    private TextView mEmailValidationText;

    private EditText mPasswordField;
    private TextView mPasswordValidationText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        // Buttons
        mCreateAccountButton = findViewById(R.id.create_account);
        mSignInLink = findViewById(R.id.signin_button);

        // Fields
        mNameField = findViewById(R.id.nameField);
        mNameValidationText = findViewById(R.id.nameFieldValidationText);
        mEmailField = findViewById(R.id.emailAddressField);
        mEmailValidationText = findViewById(R.id.emailFieldValidationText);
        mPasswordField = findViewById(R.id.passwordField);
        mPasswordValidationText = findViewById(R.id.passwordFieldValidationText);

        // Click listeners
        mCreateAccountButton.setOnClickListener(this);
        mSignInLink.setOnClickListener(this);

        // Authentication
        mAuth = FirebaseAuth.getInstance();
    }

    @Override
    public void onClick(View v) {
        // Both listeners point at this activity, so the clicked view's id picks the action.
        int i = v.getId();
        if (i == R.id.create_account) {
            validateInput();
        } else if (i == R.id.signin_button) {
            setResult(Utils.LAUNCH_SIGN_IN);
            finish();
        }
    }

    private void validateInput() {
        String name = mNameField.getText().toString();
        String email = mEmailField.getText().toString();
        String password = mPasswordField.getText().toString();
        // Every field is checked, not just the first bad one, so all hints update at once; for
        // example an empty name and a bad email show both messages.
        boolean isNameValid = true;
        boolean isEmailValid = true;
        boolean isPasswordValid = true;
        if (!TextUtils.isEmpty(name)) {
            mNameValidationText.setVisibility(View.INVISIBLE);
        } else {
            mNameValidationText.setVisibility(View.VISIBLE);
            isNameValid = false;
        }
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
        if (isNameValid && isEmailValid && isPasswordValid) {
            // Disabling the button stops a second tap from sending a duplicate create request
            // while the first is pending.
            mCreateAccountButton.setText("Please Wait...");
            mCreateAccountButton.setEnabled(false);
            createAccount(name, email, password);
        }
    }

    private void createAccount(final String name, String email, String password) {
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // The display-name update runs asynchronously and its result is not
                            // awaited; success is reported straight away.
                            mAuth.getCurrentUser().updateProfile(new UserProfileChangeRequest.Builder()
                                    .setDisplayName(name)
                                    .build());
                            createAccountResult(true, "");
                        }
                        if (!task.isSuccessful()) {
                            Exception e = task.getException();
                            // Non-auth failures (e.g. network) carry no error code
                            String errorCode = e instanceof FirebaseAuthException
                                    ? ((FirebaseAuthException) e).getErrorCode() : "";
                            // A failure with no auth code passes "", which maps to "Unknown error
                            // occurred."
                            createAccountResult(false, Utils.getAuthErrorMessage(errorCode));
                        }
                    }
                });
    }

    private void createAccountResult(boolean isSuccess, String errorMessage) {
        if (isSuccess) {
            setResult(RESULT_OK);
            AnalyticsManager.eventAuth("auth_create_account_success");
            finish();
        } else {
            // Any error uses the password hint slot whatever field caused it, so
            // ERROR_EMAIL_ALREADY_IN_USE appears under the password; restoring the label and
            // enabling the button lets the user retry.
            mPasswordValidationText.setVisibility(View.VISIBLE);
            mPasswordValidationText.setText(errorMessage);
            mCreateAccountButton.setText("Create Account");
            mCreateAccountButton.setEnabled(true);
        }
    }
}
