/*
 * Collects an email address and a message from the user and sends them, with device details added,
 * to the Firebase callable function "support". onCreate builds a toolbar with a centred custom
 * title view. In the options menu, the send item calls sendSupportEmail and every other item goes
 * back. A sending flag, shared by sendSupportEmail and both result callbacks, ignores further taps
 * until the call succeeds or fails. On success the activity finishes.
 */
package com.norleren.gl.view.activity

import android.os.Build
import android.os.Bundle
import android.util.Patterns
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.firebase.functions.FirebaseFunctions
import com.norleren.gl.R

import helpers.AppHelper
import ui.showToast

class SupportActivity : AppCompatActivity() {

    /**
     * Set to true just before the request and cleared in both the success and failure callbacks,
     * so only one request can be in flight at a time.
     */
    private var sending = false
    /**
     * Lazy, so findViewById runs on first use, which is after setContentView in onCreate.
     */
    private val emailField by lazy { findViewById<EditText>(R.id.email) }
    private val messageField by lazy { findViewById<EditText>(R.id.message) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support)

        setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)

        val lp = ActionBar.LayoutParams(
            ActionBar.LayoutParams.WRAP_CONTENT,
            ActionBar.LayoutParams.MATCH_PARENT,
            Gravity.CENTER,
        )

        val titleView = layoutInflater.inflate(R.layout.tool_bar_title, null)
        // заголовок
        supportActionBar!!.setCustomView(titleView, lp)
        titleView.findViewById<TextView>(R.id.tv_title).setText(R.string.about_support)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setBackgroundDrawable(AppHelper.getActionBarBackground(this))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_support, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home/up arrow enabled in onCreate also falls into the else branch and navigates
        // back.
        when (item.itemId) {
            R.id.menu_send -> sendSupportEmail()
            else -> onBackPressed()
        }
        return true
    }

    private fun sendSupportEmail() {
        if (sending) {
            return
        }

        val email = emailField.text.toString()

        // An empty or malformed address returns before the flag is set, so the user can correct it
        // and tap send again.
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showToast(this, "Invalid email address")
            return
        }

        sending = true

        // trimMargin removes everything up to each leading "|", which leaves three blank lines, a
        // dashed separator and four device lines after the user's text.
        val text = messageField.text.toString() + """
            |
            |
            |
            |---------------------------------------
            |API level: ${Build.VERSION.SDK_INT}
            |Device: ${Build.DEVICE}
            |Model: ${Build.MODEL}
            |Product: ${Build.PRODUCT}""".trimMargin()

        // Send the message with CRLF line endings
        val message = text.replace("\n", "\r\n")

        showToast(this, "Sending request, please wait")

        val supportCallable = FirebaseFunctions.getInstance()
            .getHttpsCallable("support")

        // The same address is sent as both "email" and "name".
        val data = mapOf(
            "email" to email,
            "name" to email,
            "message" to message,
            "famkey" to AppHelper.getSettings(this).getFamilyKey(),
            "ver" to "7.3.2",
        )

        supportCallable.call(data)
            .addOnSuccessListener {
                showToast(this, "Message sent")
                finish()
                sending = false
            }
            .addOnFailureListener(::onSendFailure)
    }

    /**
     * Shows a generic text when the exception has no message, and clears the flag so sending can
     * be retried.
     */
    private fun onSendFailure(e: Exception) {
        showToast(this, e.message ?: "Unknown error")
        sending = false
    }
}
