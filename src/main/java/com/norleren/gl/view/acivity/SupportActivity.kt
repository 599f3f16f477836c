/*
 * Shows a support form whose toolbar carries a custom centered title and a back arrow, and whose
 * menu's send item submits the form. Sending checks the email field, appends device details to the
 * message and calls the Firebase callable function "support" with a map of fields. A sending flag
 * blocks repeated taps until the call succeeds, which also closes the screen, or fails.
 */
package com.norleren.gl.view.acivity

import android.os.Build
import android.os.Bundle
import android.util.Patterns
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.geoloc.R
import com.google.firebase.functions.FirebaseFunctions
import app.support.getBackArrowIcon
import app.support.getKglFromActivity
import org.jetbrains.anko.toast

class SupportActivity : AppCompatActivity() {

    private val fromField: EditText by lazy { findViewById(R.id.from_field) }
    private val messageField: EditText by lazy { findViewById(R.id.message_field) }
    /**
     * True while a callable request is in flight; set before the call and cleared in both its
     * success and failure listeners.
     */
    private var sending: Boolean = false

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_support)
        val toolbar = findViewById<Toolbar>(R.id.edit_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        val layoutParams = ActionBar.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        )
        // Inflated with no parent; the ActionBar layout params above supply its size and centered
        // gravity.
        val actionBarLayout = layoutInflater.inflate(R.layout.action_bar_layout, null)
        supportActionBar!!.setCustomView(actionBarLayout, layoutParams)
        val actionBarTitle = actionBarLayout.findViewById<TextView>(R.id.action_bar_title)
        actionBarTitle.setText(R.string.tech_support)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(getBackArrowIcon())
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.support_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any item other than send, including the home arrow, acts as back.
        if (item.itemId != R.id.send_button) {
            onBackPressed()
        } else {
            sendMessage()
        }
        return true
    }

    private fun sendMessage() {
        if (sending) {
            return
        }
        val from = fromField.text.toString()
        // Empty or non-email text such as "abc" stops here with a toast and leaves sending false.
        if (from.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(from).matches()) {
            toast("Invalid email address")
            return
        }
        this.sending = true
        // The dashed separator after three blank lines sets the API level, device, model and
        // product apart from the user's text.
        val deviceInfo = "\n\n\n" +
                "---------------------------------------\n" +
                "API level: " + Build.VERSION.SDK_INT + "\n" +
                "Device: " + Build.DEVICE + "\n" +
                "Model: " + Build.MODEL + "\n" +
                "Product: " + Build.PRODUCT

        val emailBody = this.messageField.text.toString() + deviceInfo
        toast("Sending request, please wait")
        // The email also fills the name key, and every newline in the body becomes a CRLF pair
        // before sending.
        FirebaseFunctions.getInstance().getHttpsCallable("support")
            .call(
                mapOf(
                    "email" to from,
                    "name" to from,
                    "message" to emailBody.replace("\n", "\r\n"),
                    "famkey" to getKglFromActivity().familyKey,
                    "ver" to "6.7.3"
                )
            )
            .addOnSuccessListener { task ->
                toast("Message sent")
                // On success the screen closes before the flag is reset.
                finish()
                sending = false
            }.addOnFailureListener { e -> toast(e.message ?: "Unknown error"); sending = false }
    }
}
