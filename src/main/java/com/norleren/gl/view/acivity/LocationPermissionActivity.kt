/*
 * Asks for location permission, in a flow that depends on the Android version. On API 29 (Q) it
 * takes two steps: a fine-location request (666), then relabelled buttons and a
 * background-location request (667). On API 30 and above, a grant hands over to
 * LocationPermissionActivity2, and a denial clears the "ift" preference that screen reads. Every
 * other outcome logs an analytics event, resets familyStatus and restarts at SplashScreen with the
 * task cleared.
 */
package com.norleren.gl.view.acivity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.geoloc.R
import app.support.toBundle
import app.support.analyticsHelper
import app.support.getKglFromActivity

class LocationPermissionActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Stays 0 until showBackgroundOptions sets it to 1; onClick only reads it on API 29.
     */
    private var backgroundOptionShown = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.location_permission_activity)
        findViewById<Button>(R.id.button8).setOnClickListener(this)
        findViewById<TextView>(R.id.allow_all_the_time)?.setOnClickListener(this)
        analyticsHelper().logEvent("location_permission_screen_seen")
        // On API 29 the first screen offers only foreground access, and the background choice
        // appears after the first result.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            findViewById<Button>(R.id.button8).setText(R.string.allow_only_while_using_the_app)
            findViewById<TextView>(R.id.allow_using).setText(R.string.deny)
            findViewById<TextView>(R.id.dont_allow).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.allow_all_the_time).setText(R.string.allow_only_while_using_the_app)
        }
    }

    private fun showBackgroundOptions() {
        findViewById<Button>(R.id.button8).setText(R.string.allow_all_the_time)
        findViewById<TextView>(R.id.allow_using).setText(R.string.allow_only_while_using_the_app)
        findViewById<TextView>(R.id.dont_allow).apply {
            visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.allow_all_the_time).setText(R.string.allow_all_the_time)
        backgroundOptionShown = 1
    }

    override fun onClick(v: View) {
        // Both clickable views share this handler; after the options are shown on API 29, a click
        // asks for background location under code 667 instead of fine location under 666.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && backgroundOptionShown != 0)
            requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 667)
        else
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 666)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            // Any non-empty 666 result, granted or denied, shows the background options and keeps
            // the screen open; a 667 result falls through to the splash path.
            if (requestCode == 666 && grantResults.isNotEmpty()) {
                showBackgroundOptions()
                return
            }
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            // On API 30+ a first-result grant opens the second screen with no transition and
            // returns before any analytics event is logged.
            grantResults.takeIf { it.isNotEmpty() && it[0] == PackageManager.PERMISSION_GRANTED }?.run {
                overridePendingTransition(0,0)
                startActivity(Intent(this@LocationPermissionActivity, LocationPermissionActivity2::class.java))
                finish()
                return
            }?: let {
                // A denial marks "ift" false, so a later LocationPermissionActivity2 skips its
                // in-app request and offers the settings route instead.
                val prefs = getSharedPreferences("locperm", MODE_PRIVATE)
                if(prefs.getBoolean("ift", true))
                    prefs.edit().putBoolean("ift", false).apply()
            }
        }
        analyticsHelper().logEvent("location_permission_screen_passed", toBundle(
            "result" to if(grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) "denied" else "authorizedAlways"
        ))
        getKglFromActivity().familyStatus = 0
        val intent = Intent(this, SplashScreen::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim)
        finish()
    }
}
