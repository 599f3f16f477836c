/*
 * Second step of the location flow. The shared locperm preference ift is true only on the first
 * visit, which shows a layout whose button requests background location. Later visits show a
 * layout whose button opens the system app details page for package app.geoloc. Any permission
 * answer resets the launch state and restarts at the splash screen.
 */
package com.norleren.gl.view.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.norleren.gl.R
import utils.AppHelper

class LocationPermissionActivity2 : AppCompatActivity(), View.OnClickListener {
    private var firstRun: Boolean = false
    override fun onClick(v: View) {
        if(firstRun)
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 666)
        else {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:app.geoloc")
            startActivity(intent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("locperm", "onCreate loc2")
        val settings = getSharedPreferences("locperm", MODE_PRIVATE)
        // The flag is read before it is cleared, so firstRun keeps the first-visit value for this
        // instance while later launches see false.
        firstRun = settings.getBoolean("ift", true)
        if(firstRun) settings.edit().putBoolean("ift", false).apply()
        setContentView(if(firstRun) R.layout.activity_location_permission2
        else R.layout.activity_location_permission3)
        findViewById<Button>(R.id.permission_allow_button).setOnClickListener(this)
        findViewById<View>(R.id.backSupport)
    }
    /**
     * Ignores the request code and results, so a denial also continues to the splash screen.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        AppHelper.kgl(this).setLaunchState(0)
        AppHelper.analytics(this).logEvent("Permission_success")
        startActivity(Intent(this,
            SplashScreen::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK }
        )
        overridePendingTransition(
            R.anim.translate_up, R.anim.translate_down)
        finish()
    }
}
