/*
 * Asks for fine location and, on Android 10 (API 29), for background location in a second step
 * driven by permissionStage. onRequestPermissionsResult decides where to go next. On API 29 an
 * answer to the fine-location request switches the screen to the background rationale. On API 30
 * and above a grant moves to LocationPermissionActivity2, and a denial sets the shared ift flag to
 * false. Every other path logs analytics, resets the launch state and restarts at the splash
 * screen.
 */
package com.norleren.gl.view.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.norleren.gl.R
import com.norleren.gl.backend.user.UserData
import com.norleren.gl.nerbyUser.NearbyNotifier
import utils.AppHelper

@SuppressLint("Registered")
class LocationPermissionActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Stays 0 until showBackgroundRationale runs; after that, on API 29, the next click asks for
     * background location instead of fine location.
     */
    private var permissionStage = 0

    private fun showBackgroundRationale(){
        findViewById<TextView>(R.id.permission_title).setText(R.string.location_permission_access_all_the_time)
        findViewById<TextView>(R.id.select_all_the_lime_image).visibility = View.VISIBLE
        findViewById<TextView>(R.id.permission_text_button).setText(R.string.location_permission_go_to_settings)
        permissionStage = 1
    }
    override fun onClick(v: View) {
        // Request code 667 is for background and 666 for fine location; onRequestPermissionsResult
        // only treats 666 specially, so a 667 answer falls through to the splash path.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && permissionStage != 0){
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 667)
        } else {
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 666)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("locperm", "onCreate loc1")
        setContentView(R.layout.activity_location_permission)
        findViewById<Button>(R.id.permission_allow_button).setOnClickListener(this)
        findViewById<TextView>(R.id.permission_text_button)?.setOnClickListener(this)
        AppHelper.analytics(this).logEvent("location_permission_screen_seen")
        // On API 29 the first screen already names background access, and the rationale image
        // stays hidden until showBackgroundRationale.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q){
            findViewById<TextView>(R.id.permission_title).setText(R.string.location_permission_access_background)
            findViewById<TextView>(R.id.select_all_the_lime_image).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.permission_text_button).setText(R.string.location_permission_access_all_the_time)
        }
        if(UserData.isNearbyEnabled()) NearbyNotifier.enable(this)
    }
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // On API 29 any non-empty answer to the fine request, granted or not, moves to the
        // background stage.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && requestCode == 666 && grantResults.isNotEmpty()){
            showBackgroundRationale()
            return
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                overridePendingTransition(0,0)
                startActivity(Intent(this, LocationPermissionActivity2::class.java))
                finish()
                return
            } else {
                // A denial on API 30 and above marks ift false, so a later
                // LocationPermissionActivity2 opens its settings layout instead of the background
                // request.
                val settings = getSharedPreferences("locperm", MODE_PRIVATE)
                val ift = settings.getBoolean("ift", true)
                if(ift) settings.edit().putBoolean("ift", false).apply()
            }
        }
        // result depends only on whether any answer came back, not on whether it was granted.
        val result = if(grantResults.isEmpty()) "denied" else "authorizedAlways"
        AppHelper.analytics(this)
            .logEvent("location_permission_screen_passed",
                AppHelper.paramsOf("result" to result))
        AppHelper.kgl(this).setLaunchState(0)
        AppHelper.analytics(this).logEvent("Permission_success")
        startActivity(Intent(this, SplashScreen::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK })
        overridePendingTransition(R.anim.translate_up, R.anim.translate_down)
        finish()
    }


}
