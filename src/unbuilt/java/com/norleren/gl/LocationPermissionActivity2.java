/*
 * Second location step that asks for background location once and afterwards sends the user to the
 * app's system settings page. The ift flag in the shared locperm preferences defaults to true and
 * marks the first visit. Reading it also clears it, so only one visit gets the in-app request.
 */
package com.norleren.gl;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.geoloc.R;

import pe.k_2;

import utils.AppUtils;

public final class LocationPermissionActivity2 extends AppCompatActivity implements View.OnClickListener {
    /**
     * True only on the visit that found ift still true; it picks both the layout and the click
     * action.
     */
    private boolean firstRun;

    @Override
    public void onClick(View v) {
        if (firstRun) {
            requestPermissions(new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, 666);
            return;
        }
        // Later attempts send the user to the app's system settings page
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.parse("package:app.geoloc"));
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = getSharedPreferences("locperm", 0);
        if (sp.getBoolean("ift", true)) {
            firstRun = true;
            sp.edit().putBoolean("ift", false).apply();
        }
        setContentView(firstRun ? R.layout.location_permission_activity_2 : R.layout.location_permission_activity_3);
        ((Button) findViewById(R.id.button8)).setOnClickListener(this);
        findViewById(R.id.settings_block);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        k_2.g(permissions, "permissions");
        k_2.g(grantResults, "grantResults");
        // grantResults is never inspected, so any reply resets the status and restarts the splash
        // screen in a new task.
        AppUtils.getKgl(this).setStatus(0);
        Intent intent = new Intent(this, SplashScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
        finish();
    }
}
