/*
 * Lets the user choose between creating an account and signing in with email, then closes and
 * returns the choice as result code Utils.LAUNCH_CREATE_ACCOUNT or Utils.LAUNCH_SIGN_IN for the
 * launching screen to act on.
 */
package com.ixvovex.android.snauthlib;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class EmailSelectionActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "EmailSelection";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_selection);

        View createAccountButton = findViewById(R.id.create_account);
        View signInButton = findViewById(R.id.signin_email);

        createAccountButton.setOnClickListener(this);
        signInButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.create_account) {
            setResult(Utils.LAUNCH_CREATE_ACCOUNT);
        } else if (i == R.id.signin_email) {
            setResult(Utils.LAUNCH_SIGN_IN);
        }
        // Finishing after either registered click hands the chosen code back at once.
        finish();
    }
}
