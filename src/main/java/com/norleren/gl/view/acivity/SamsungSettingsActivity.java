/*
 * Walks the user through three of the device maker's battery and device-care screens, one per tap
 * of the Next button. The step field counts taps: each click tries to launch the next external
 * screen, swaps in the next instruction layout and rebinds its button. The third click finishes
 * the activity. isSamsungDevice is a standalone check on API level and manufacturer.
 */
package com.norleren.gl.view.acivity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.geoloc.R;

import drawables.GradientBackground;

import java.util.Locale;

public final class SamsungSettingsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Holds 0, 1 or 2 and is advanced only after a screen launch is tried, so its value picks
     * which screen the next click opens.
     */
    private int step;

    /**
     * True only on API 30 (R) or newer when the lowercased manufacturer string matches;
     * Locale.ENGLISH keeps the lowercasing independent of the device language.
     */
    public static boolean isSamsungDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).equals("samsung")) {
                return true;
            }
        }
        return false;
    }

    // Opens the Samsung battery settings screens one after another
    @Override
    public void onClick(View v) {
        switch (this.step) {
            case 0:
                Intent firstIntent = new Intent();
                firstIntent.addCategory("android.intent.category.DEFAULT");
                // FLAG_ACTIVITY_NEW_TASK opens the other app's screen in its own task.
                firstIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                firstIntent.setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.score.ui.ScoreBoardActivity"));
                // A missing or unexported screen is only logged, and the wizard still moves on to
                // the next step.
                try {
                    startActivity(firstIntent);
                } catch (Exception exception) {
                    Log.wtf("SAMSUNG_FUCKING", exception);
                }
                setContentView(R.layout.samsung_settings_2);
                // setContentView replaced the old button, so the listener must be set again or the
                // next tap would do nothing.
                findViewById(R.id.next).setOnClickListener(this);
                this.step++;
                return;
            case 1:
                Intent secondIntent = new Intent();
                secondIntent.addCategory("android.intent.category.DEFAULT");
                secondIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                secondIntent.setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"));
                try {
                    startActivity(secondIntent);
                } catch (Exception exception) {
                    Log.wtf("SAMSUNG_FUCKING", exception);
                }
                setContentView(R.layout.samsung_settings_3);
                findViewById(R.id.next).setOnClickListener(this);
                this.step++;
                return;
            case 2:
                Intent thirdIntent = new Intent();
                thirdIntent.addCategory("android.intent.category.DEFAULT");
                thirdIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                thirdIntent.setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryAdvancedMenuActivity"));
                try {
                    startActivity(thirdIntent);
                } catch (Exception e) {
                    Log.wtf("SAMSUNG_FUCKING", e);
                }
                // The last step closes this activity instead of loading another layout.
                finish();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.samsung_settings_1);
        findViewById(R.id.root).setBackground(new GradientBackground());
        // The flow starts at step 0 with the first instruction layout.
        findViewById(R.id.next).setOnClickListener(this);
    }
}
