/*
 * Asks for location permission in one or two steps depending on the Android version, then hands
 * back to the splash screen. On API 29 the first tap asks for fine location, and a non-empty reply
 * relabels the screen so the next tap asks for background location. On API 30 and later, a granted
 * fine location moves on to the second permission screen. Every other reply logs the result,
 * resets the status and restarts the splash screen.
 */
package com.norleren.gl;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.geoloc.R;

import core.Analytics;

import ee.r_2;

import pe.k_2;

import utils.AppUtils;

public final class LocationPermissionActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set to 1 by showBackgroundOptions; any nonzero value switches the next click on API 29 to
     * the background request.
     */
    private int backgroundOptionShown;

    // Android 10 asks for background location as a second step
    private final void showBackgroundOptions() {
        ((Button) findViewById(R.id.button8)).setText(R.string.allow_all_the_time);
        ((TextView) findViewById(R.id.allow_using)).setText(R.string.allow_only_while_using_the_app);
        ((TextView) findViewById(R.id.dont_allow)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.allow_all_the_time)).setText(R.string.allow_all_the_time);
        backgroundOptionShown = 1;
    }

    @Override
    public void onClick(View v) {
        // Request codes 666 and 667 tell the two requests apart in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && backgroundOptionShown != 0) {
            requestPermissions(new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, 667);
        } else {
            requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 666);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_permission_activity);
        ((Button) findViewById(R.id.button8)).setOnClickListener(this);
        TextView allowAllButton = (TextView) findViewById(R.id.allow_all_the_time);
        if (allowAllButton != null) {
            allowAllButton.setOnClickListener(this);
        }
        Analytics.logEvent$default(AppUtils.getAnalytics(this), "location_permission_screen_seen", null, 2, null);
        // On API 29 the first step labels the buttons for the while-using choice and hides the
        // dont_allow text.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            ((Button) findViewById(R.id.button8)).setText(R.string.allow_only_while_using_the_app);
            ((TextView) findViewById(R.id.allow_using)).setText(R.string.deny);
            ((TextView) findViewById(R.id.dont_allow)).setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.allow_all_the_time)).setText(R.string.allow_only_while_using_the_app);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        k_2.g(permissions, "permissions");
        k_2.g(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any non-empty reply to the fine request, granted or not, leads to the background step on
        // API 29.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && requestCode == 666 && !(grantResults.length == 0)) {
            showBackgroundOptions();
            return;
        }
        // grantResults[0] is read only after the length check, so an empty array falls through to
        // the refusal path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!(grantResults.length == 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                overridePendingTransition(0, 0);
                startActivity(new Intent(this, LocationPermissionActivity2.class));
                finish();
                return;
            }
            // A refusal clears the shared ift flag, which LocationPermissionActivity2 reads to
            // choose its layout and button action.
            SharedPreferences sp = getSharedPreferences("locperm", MODE_PRIVATE);
            if (sp.getBoolean("ift", true)) {
                sp.edit().putBoolean("ift", false).apply();
            }
        }
        // An empty result array logs denied, and any other array logs authorizedAlways.
        AppUtils.getAnalytics(this).d("location_permission_screen_passed", AppUtils.bundleOf(r_2.a("result", grantResults.length == 0 ? "denied" : "authorizedAlways")));
        AppUtils.getKgl(this).setStatus(0);
        Intent intent = new Intent(this, SplashScreen.class);
        // The splash screen starts a fresh task, and this screen is removed from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
        finish();
    }
}
