/*
 * Shows a settings prompt on a gradient background whose button opens the system battery usage
 * summary and then closes this screen.
 */
package com.norleren.gl.view.acivity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import app.geoloc.R
import drawables.GradientBackground

class PixelSettingsActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Only the one button registers this listener, so a click always leaves for the power usage
     * screen and finishes the activity.
     */
    override fun onClick(v: View) {
        startActivity(
            Intent(Intent.ACTION_POWER_USAGE_SUMMARY))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pixel_settings)
        findViewById<ConstraintLayout>(R.id.pixel_settings_layout).background =
            GradientBackground()
        findViewById<Button>(R.id.color_go_settings_btn).setOnClickListener(this)
    }

}
