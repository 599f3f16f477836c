/*
 * Shows the about screen with the group and user IDs, a support button, the version label and a
 * promo-code form. Submitting a code calls the promoCode callable with the group id and the code.
 * On acceptance it listens on the family's paydata record, and once a snapshot passes the c()
 * check it thanks the user, closes the screen, stops listening and stores the snapshot's expire
 * value. promoBusy blocks a second submission while the callable is pending, and the button's o()
 * starts each attempt while n() runs on rejection or failure.
 */
package com.norleren.gl

import android.content.ClipData
import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.geoloc.R
import br.com.simplepass.loadingbutton.customViews.CircularProgressButton
import cc.UserMessages
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.functions.FirebaseFunctions
import com.norleren.gl.backend.PendingRequest
import com.norleren.gl.backend.Backend
import java.io.Closeable
import v1.Clipboards
import zb.AppUtils

class AboutActivity : AppCompatActivity() {
    private val promoField by lazy { findViewById<EditText>(R.id.promo_code_field) }
    /**
     * Held as a Lazy object rather than a delegate, and read through the promoButton getter below.
     */
    private val promoButtonView = lazy { findViewById<CircularProgressButton>(R.id.promo_btn) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        // The same string is shown and copied when the view is tapped.
        val ids = "Group ID: " + AppUtils.settings(this).groupId + "\nUser ID: " + AppUtils.settings(this).userId
        findViewById<TextView>(R.id.ids_view)
                .apply {
                    text = ids
                    setOnClickListener { view ->
                        Clipboards.manager(this@AboutActivity).setPrimaryClip(ClipData.newPlainText("GeoLoc IDs", ids))
                        UserMessages.show(view.context, "Copied to clipboard")
                    }
                }

        val fab: FloatingActionButton = findViewById(R.id.fab)
        fab.setOnClickListener { view ->
            AppUtils.contactSupport(view.context)
        }

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        findViewById<TextView>(R.id.version_name).text = StringBuilder().append("v6.2.0").append("").toString()

        promoButton.setOnClickListener { submitPromo(promoField.text.toString()) }
    }

    /**
     * Stopping the screen, for example by leaving the app, also finishes it, so it is rebuilt from
     * onCreate next time.
     */
    override fun onStop() {
        super.onStop()
        finish()
    }

    private val promoButton: CircularProgressButton
        get() = promoButtonView.value

    /**
     * Set when a submission starts and cleared in either the success or the failure listener.
     */
    private var promoBusy = false

    private fun submitPromo(s: String) {
        if (promoBusy) return

        promoButton.o()
        promoBusy = true

        val app = this
        FirebaseFunctions.getInstance().getHttpsCallable("promoCode")
            .call(mapOf("famkey" to AppUtils.settings(app).groupId, "code" to s))
            .addOnSuccessListener {
                val res = it.data as? Map<*, *>
                // a missing result map counts as accepted, like status 200
                if (res == null || res["status"] == 200) {
                    // Declared before assignment so the listener below can close its own request
                    // from inside onDataChange.
                    var pendingRequest: Closeable? = null
                    // wait for the payment record of the family to appear
                    pendingRequest = Backend.getDb()
                        .child("/families/${AppUtils.settings(app).user.famKey}/paydata")
                        .run {
                            // Inside run, this is the paydata reference the listener is added to.
                            PendingRequest(addValueEventListener(object : ValueEventListener {
                                override fun onCancelled(p0: DatabaseError) {}
                                override fun onDataChange(snapshot: DataSnapshot) {
                                    // A value listener also fires with the data already present,
                                    // so an existing record that passes the check is handled at
                                    // once.
                                    if (snapshot.c()) {
                                        UserMessages.showSuccess(app, "Accepted. Thank you!")
                                        app.finish()
                                        pendingRequest?.close()
                                        KGL.expiryStore.setExpiry(snapshot.child("expire").g() as Long)
                                    }
                                }
                            }), this)
                        }
                } else {
                    UserMessages.show(app, "Wrong promocode")
                    promoButton.n()
                }
                // Cleared for an accepted code as well, even while the paydata listener is still
                // waiting.
                promoBusy = false
            }
            .addOnFailureListener {
                promoButton.n()
                UserMessages.show(app, "Error, try again. ${it.message}")
                Log.wtf("WTF", it)
                promoBusy = false
            }
    }
}
