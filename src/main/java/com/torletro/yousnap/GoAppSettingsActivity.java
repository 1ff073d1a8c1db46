package com.torletro.yousnap;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

/**
 * Tells the user why a permission is needed (extra "permission", an already localized message) and
 * opens the app's page in the system settings, where the permission can be turned on.
 */
public class GoAppSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_app_settings);

        ((TextView) findViewById(R.id.goAppSettingsMessage)).setText(getIntent().getStringExtra("permission"));
        findViewById(R.id.goAppSettingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
                finish();
            }
        });
    }
}
