/*
 * Asks Firebase to send a password-reset email to an address that passes the local format check.
 * The outcome, either the success text from resources or a mapped error message, is shown in the
 * email hint field. The Send button is restored either way, so the screen stays open for another
 * try. The activity never sets a result.
 */
package com.ixvovex.android.snauthlib;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;

public class ForgotPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "ForgotPassword";

    private FirebaseAuth mAuth;

    private Button mSendButton;

    private EditText mEmailField;
    private TextView mEmailValidationText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        // Buttons
        mSendButton = findViewById(R.id.send_password);

        // Fields
        mEmailField = findViewById(R.id.emailAddressField);
        mEmailValidationText = findViewById(R.id.emailFieldValidationText);

        // Click listeners
        mSendButton.setOnClickListener(this);

        // Authentication
        mAuth = FirebaseAuth.getInstance();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send_password) {
            validateInput();
        }
    }

    private void validateInput() {
        String email = mEmailField.getText().toString();
        boolean isEmailValid = true;
        // An empty or malformed address shows the hint and skips the network call.
        if (Utils.isValidEmail(email)) {
            mEmailValidationText.setVisibility(View.INVISIBLE);
        } else {
            mEmailValidationText.setVisibility(View.VISIBLE);
            isEmailValid = false;
        }
        if (isEmailValid) {
            // The button stays disabled until sendResult runs, so repeated taps cannot send
            // duplicate reset requests while one is pending.
            mSendButton.setText("Please Wait...");
            mSendButton.setEnabled(false);
            sendReset(email);
        }
    }

    private void sendReset(String email) {
        mAuth.sendPasswordResetEmail(email)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            sendResult(true, getString(R.string.password_reset_text));
                        }
                        if (!task.isSuccessful()) {
                            Exception e = task.getException();
                            // Non-auth failures (e.g. network) carry no error code
                            String errorCode = e instanceof FirebaseAuthException
                                    ? ((FirebaseAuthException) e).getErrorCode() : "";
                            // For example ERROR_USER_NOT_FOUND becomes "Account not found for the
                            // specified user. Please check and try again."
                            sendResult(false, Utils.getAuthErrorMessage(errorCode));
                        }
                    }
                });
    }

    private void sendResult(boolean isSuccess, String message) {
        // Success and failure share this slot and differ only in text; the visibility must be set
        // here because validateInput hid the hint for a valid address.
        mEmailValidationText.setText(message);
        mEmailValidationText.setVisibility(View.VISIBLE);
        mSendButton.setText("Send");
        mSendButton.setEnabled(true);
    }
}
