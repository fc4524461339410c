/*
 * Shows the app version and the space downloaded kathas take, with buttons to donate, delete those
 * kathas, sign out and close. One click handler serves all four buttons by view id. The space
 * label and the sign-out button are set in onCreate and set again after the click that changes
 * them, so the screen stays current without reloading. Opening the screen and the donate and
 * delete clicks are reported to Superlytics.
 */
package com.ixvovex.kathasggs.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixvovex.android.snauthlib.Utils;
import com.ixvovex.kathasggs.R;
import com.ixvovex.kathasggs.data.Config;
import com.ixvovex.kathasggs.data.Disk;
import com.ixvovex.kathasggs.data.FileManager;
import com.ixvovex.kathasggs.data.Superlytics;

/**
 * About screen: version, donation link, the space downloaded kathas use, and sign out.
 */
public class AboutActivity extends Activity implements View.OnClickListener {

    private TextView tvSpace;
    private View btnSignOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Superlytics.trackScreen("About", null);

        TextView tvVersion = findViewById(R.id.tv_about_version);
        // If the package lookup fails, the stack trace is printed and the version label keeps
        // whatever the layout gave it.
        try {
            tvVersion.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tvSpace = findViewById(R.id.tv_about_space);
        tvSpace.setText(Disk.getUsableKathasSpace());
        btnSignOut = findViewById(R.id.btn_sign_out);
        // Signing out is offered only while someone is signed in.
        btnSignOut.setEnabled(Utils.isLoggedIn());

        findViewById(R.id.btn_donate).setOnClickListener(this);
        findViewById(R.id.btn_delete_kathas).setOnClickListener(this);
        btnSignOut.setOnClickListener(this);
        findViewById(R.id.btn_about_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_donate:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Config.URL_DONATE)));
                Superlytics.trackEvent("About_Donate", null);
                break;
            case R.id.btn_delete_kathas:
                FileManager.deleteAllKathas();
                // Read again after the delete so the label shows the space now used.
                tvSpace.setText(Disk.getUsableKathasSpace());
                Superlytics.trackEvent("About_Delete_Kathas", null);
                break;
            case R.id.btn_sign_out:
                Utils.signOut();
                // Disabled at once, so the button cannot be pressed again for a user already
                // signed out.
                btnSignOut.setEnabled(false);
                break;
            case R.id.btn_about_close:
                finish();
                break;
        }
    }
}
