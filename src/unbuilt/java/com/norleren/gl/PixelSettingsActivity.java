/*
 * Shows one instruction screen and, on a tap of Next, opens the system battery usage summary
 * through ACTION_POWER_USAGE_SUMMARY and closes itself.
 */
package com.norleren.gl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.geoloc.R;

import drawables.BackgroundDrawable;

public final class PixelSettingsActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        startActivity(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY));
        // Finishing right after the launch means that returning from the system screen does not
        // land back here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pixel_settings);
        ((ConstraintLayout) findViewById(R.id.root)).setBackground(new BackgroundDrawable(0, 1, null));
        ((Button) findViewById(R.id.next)).setOnClickListener(this);
    }
}
