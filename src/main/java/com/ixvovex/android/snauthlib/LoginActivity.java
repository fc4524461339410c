/*
 * Runs the sign-in flow as a hub. A tap on the email button opens the email choice screen, and
 * every screen started from here answers through onActivityResult, where the result code alone
 * picks the next screen. All child screens share one request code, so requestCode is never
 * consulted. Before that, onCreate can swap in the host app's logo and background colour, named
 * after the PACKAGE_NAME extra.
 */
package com.ixvovex.android.snauthlib;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Entry of the sign-in flow. Each screen it opens answers with a result code that picks the next
 * screen; RESULT_OK ends the flow with RESULT_OK.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private static final int REQUEST_AUTH = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The app may bring its own logo "<name>_logo" and background colour "<name>_background";
        // without them the library's own stay.
        String name = getIntent().getStringExtra("PACKAGE_NAME");
        if (name != null) {
            // getIdentifier returns 0 when no resource has that name; with PACKAGE_NAME
            // "kathasggs" it looks for the drawable kathasggs_logo in the running app's package.
            int logo = getResources().getIdentifier(name + "_logo", "drawable", getPackageName());
            if (logo != 0) {
                ((ImageView) findViewById(R.id.login_logo)).setImageResource(logo);
            }
            int color = getResources().getIdentifier(name + "_background", "color", getPackageName());
            if (color != 0) {
                findViewById(R.id.login_root).setBackgroundColor(getResources().getColor(color));
            }
        }

        findViewById(R.id.continue_email).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        startActivityForResult(new Intent(this, EmailSelectionActivity.class), REQUEST_AUTH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A code that matches no case starts nothing and leaves this screen open.
        switch (resultCode) {
            case Utils.LAUNCH_CREATE_ACCOUNT:
                startActivityForResult(new Intent(this, CreateAccountActivity.class), REQUEST_AUTH);
                break;
            case Utils.LAUNCH_SIGN_IN:
                startActivityForResult(new Intent(this, EmailLoginActivity.class), REQUEST_AUTH);
                break;
            case Utils.LAUNCH_FORGOT_PASSWORD:
                startActivityForResult(new Intent(this, ForgotPasswordActivity.class), REQUEST_AUTH);
                break;
            case RESULT_OK:
                // Passes success on to whoever started this screen, then closes it.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }
}
