/*
 * Second permission step, reached on API 30+ after fine location is granted. The "ift" preference,
 * true by default, picks the mode: on first use the button requests background location in the
 * app; otherwise a different layout is shown and the button opens the app's system settings page.
 * The flag is cleared the first time it is read as true, so every later creation takes the
 * settings path. Whatever the permission result, the screen restarts at SplashScreen in a cleared
 * task.
 */
package com.norleren.gl.view.acivity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import app.geoloc.R
import app.support.getKglFromActivity

class LocationPermissionActivity2 : AppCompatActivity(), View.OnClickListener {

    private var firstRun = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getSharedPreferences("locperm", MODE_PRIVATE).run {
            // The check and the write happen in onCreate, so any later creation of this activity
            // sees false and uses the settings layout.
            if(getBoolean("ift", true)) {
                firstRun = true
                edit().putBoolean("ift", false).apply()
            }
        }
        setContentView(if(firstRun) R.layout.location_permission_activity_2 else R.layout.location_permission_activity_3)
        findViewById<Button>(R.id.button8).setOnClickListener(this)
        findViewById<View>(R.id.settings_block)
    }

    override fun onClick(v: View) {
        if(firstRun)
            requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 666)
        else startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // Opens the details page for the fixed package name, and this screen finishes
                // right after launching it.
                data = Uri.parse("package:app.geoloc")
            }
        ).also { finish() }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // grantResults is not examined, so a grant and a denial lead to the same splash restart.
        getKglFromActivity().familyStatus = 0
        val intent = Intent(this, SplashScreen::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim)
        finish()
    }
}
