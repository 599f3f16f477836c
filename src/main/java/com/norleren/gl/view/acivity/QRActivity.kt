/*
 * Scans a QR code with the camera and writes the current family key and user id under the scanned
 * text in the "web" node, then stops the camera and closes the screen. The camera starts only
 * through scan. When CAMERA permission is missing, scan requests it, and a grant comes back
 * through onRequestPermissionsResult, which calls scan again. The list_clients menu item toggles a
 * client list fragment, tracked by the fragmentShown flag; any other item closes the activity.
 */
package com.norleren.gl.view.acivity

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.PointF
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import app.family.ClientListFragment
import app.family.sync.DatabaseSelector
import app.support.getKglFromActivity
import app.support.hasPermission
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import org.jetbrains.anko.sdk27.listeners.onClick

class QRActivity : AppCompatActivity() {

    companion object {

        // Registers the scanned web client under this family: the session's entry in the "web" node
        private fun connectClient(activity: QRActivity, readerView: QRCodeReaderView, text: String, points: Array<PointF>) {
            val userData = HashMap<String, String>()
            userData["famKey"] = activity.getKglFromActivity().familyKey
            userData["id"] = activity.getKglFromActivity().userId
            DatabaseSelector.getReference2().child("web").child(text).setValue(userData)
            // The camera stops before finish so that no further frames are decoded and this
            // callback cannot fire again.
            readerView.stopCamera()
            Toast.makeText(activity, "Connected!", Toast.LENGTH_LONG).apply { show() }
            activity.finish()
        }

        /**
         * Tapping the reader forces a focus on top of the 1500 ms autofocus interval set in
         * onCreate.
         */
        private fun onReaderTapped(view: View) {
            (view as QRCodeReaderView).forceAutoFocus()
        }
    }

    /**
     * This flag is true after toggleFragment has added the client list and false after it has
     * popped it.
     */
    private var fragmentShown = false
    /**
     * The view is looked up lazily, so its first use in onCreate comes after setContentView has
     * inflated the layout.
     */
    val readerView by lazy{findViewById<QRCodeReaderView>(app.geoloc.R.id.qr_reader)}

    // Shows or hides the list of connected web clients
    private fun toggleFragment() {
        if (fragmentShown) {
            fragmentManager.popBackStack()
        } else {
            val transaction = fragmentManager.beginTransaction()
            // The pop pair is given here so that popBackStack in the other branch plays the
            // matching exit animation.
            transaction.setCustomAnimations(app.geoloc.R.animator.slide_in_left,app.geoloc.R.animator.slide_out_right, app.geoloc.R.animator.slide_in_right,app.geoloc.R.animator.slide_out_left)
            transaction.add(app.geoloc.R.id.fragment_container, ClientListFragment())
            // Adding to the back stack lets popBackStack remove this fragment on the next toggle.
            transaction.addToBackStack("x")
            transaction.commit()
        }
        fragmentShown = !fragmentShown

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(app.geoloc.R.layout.web_connection_activity)
        setSupportActionBar(findViewById<Toolbar>(app.geoloc.R.id.toolbar))
        readerView.setQRDecodingEnabled(true)
        readerView.setAutofocusInterval(1500L)
        readerView.setOnQRCodeReadListener { text: String, points: Array<PointF> -> connectClient(this,readerView,text,points) }
        readerView.setOnClickListener{QRActivity.onReaderTapped(it)}
        // The `!!` relies on the toolbar having just been set as the support action bar.
        val actionBar = supportActionBar!!
        actionBar.title = getString(app.geoloc.R.string.web_version_title)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, app.geoloc.R.color.colorPrimary)))
        // The camera stays off until this button calls scan.
        findViewById<View>(app.geoloc.R.id.button2).onClick { scan(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(app.geoloc.R.menu.web_menu, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        readerView.stopCamera()

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            app.geoloc.R.id.list_clients -> toggleFragment()
            else -> finish()
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only CAMERA is requested, so any grant means the camera may start; an empty result does
        // nothing.
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            scan(null)
        }
    }


    fun scan(button: View?) {
        if (hasPermission(Manifest.permission.CAMERA)) {
            readerView.visibility = View.VISIBLE
            readerView.startCamera()
        } else {
            this.requestPermissions(arrayOf(Manifest.permission.CAMERA), 2346)
        }
    }

}
