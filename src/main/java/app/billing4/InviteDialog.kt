/*
 * Dialog that shows the family's invite code and lets the user share it. On create it watches
 * families/<familyKey>/tempKey. If that node holds a string code, the code is displayed; otherwise
 * a new code is reserved under temp/<code>, pointing at the family key, and then stored back on
 * tempKey with a timestamp. Sharing sends a plain-text intent with a link and the displayed code,
 * and logs a sent_invite event.
 */
package app.billing4

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import app.family.sync.DatabaseSelector
import app.family.sync.ListenerRegistration
import app.geoloc.R
import app.support.analyticsHelper
import com.bumptech.glide.Glide
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.norleren.gl.KGL
import java.io.Closeable
import java.security.SecureRandom

@SuppressLint("SetTextI18n")
class InviteDialog(context: Context) : Dialog(context, true, DialogInterface.OnCancelListener { it.dismiss() }) {
    private var codeListener: Closeable? = null
    // Resolved lazily, so the view is only looked up after setContentView in onCreate has run.
    private val codeView by lazy {findViewById<TextView>(R.id.code)}
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.bm_invite_dialog)
        Glide
            .with(context)
            .load(R.drawable.new_member)
            .into(findViewById<ImageView>(R.id.icon_add))
        findViewById<View>(R.id.send_code_button)
            .setOnClickListener { shareCode() }
        // Stays empty until the listener or a successful reservation fills in a code.
        codeView.text = ""
        listenForCode()
    }
    // Reserves a fresh code under /temp; a failed write means it is taken, so another one is tried
    private fun generateCode() {
        val dbRef = DatabaseSelector.getReference2()
        // nextInt(899_999) yields 0 to 899_998, so the code has six digits, from 100000 to 999998;
        // with selectedIndex 2, a code of 123456 is prefixed to become 2123456.
        var code = (SecureRandom().nextInt(899_999) + 100_000).toString()
        if (DatabaseSelector.selectedIndex > 0) {
            code = DatabaseSelector.selectedIndex.toString() + code
        }

        // With no KGL instance or no family key, nothing is reserved and the view keeps its
        // current text.
        val famKey = KGL.instanceRef?.get()
            ?.familyKey ?: return
        dbRef
            .child("temp")
            .child(code)
            .setValue(famKey) { error, _ ->
                if (error == null) {
                    codeView.text = code
                    // The code is shown and recorded on the family with the current time only
                    // after the temp entry has been written.
                    dbRef.child("families").child(famKey)
                        .child("tempKey").setValue(
                            mapOf(
                                "code" to code,
                                "time" to System.currentTimeMillis()
                            )
                        )
                } else {
                    generateCode()
                }
            }
    }
    // Returns null when KGL or its family key is missing; otherwise the family key is appended to
    // the fixed link path.
    private fun getShareLink(): String? {
        val app = KGL.instanceRef
            ?.get()
            ?: return null
        val token = app.familyKey
            ?: return null
        return "https://family-link.example/i/$token"
    }
    private fun listenForCode() {
        val familyDB = DatabaseSelector.getReference2()
        val familyUID = KGL.instanceRef?.get()
            ?.familyKey
        // Only the first snapshot that carries a code refreshes its time, so the time write below,
        // which changes tempKey again, does not write again on the next callback.
        var isFirstRun = true
        val familyRef = familyDB
            .child("/families/$familyUID/tempKey")
        val valueListener = familyRef
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val code = dataSnapshot.child("code").value
                    if (dataSnapshot.exists() && code != null && code is String) {
                        codeView.text = code
                        if (isFirstRun) {
                            familyDB
                                .child("/families/$familyUID/tempKey/time")
                                .setValue(System.currentTimeMillis())
                            isFirstRun = false
                        }
                        codeListener?.close() ?: return
                    } else {
                        // When there is no usable string code, or when the read fails below, the
                        // watch is closed and a new code is reserved.
                        codeListener?.close()
                        generateCode()
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    codeListener?.close()
                    generateCode()
                }
            })
        // Kept so that the callbacks above can close the watch through codeListener.
        codeListener = ListenerRegistration(valueListener, familyRef)
    }
    private fun shareCode() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        val message = context.resources.getString(
            R.string.link_explanation,
            getShareLink(),
            codeView.text.toString()
        )
        sendIntent.putExtra(Intent.EXTRA_TEXT, message)
        sendIntent.type = "text/plain"

        context.startActivity(
            Intent.createChooser(
                sendIntent,
                context.getString(R.string.share_code)
            )
        )
        // The event is logged as soon as the chooser is started, whether or not the user picks a
        // target.
        context.analyticsHelper().logEvent("sent_invite", null)
    }
}
