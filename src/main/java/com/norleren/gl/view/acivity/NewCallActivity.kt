package com.norleren.gl.view.acivity

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.audio.WTConnection
import app.billing3.FirebaseSubscriptionSource
import app.billing3.PurchasesManager
import app.billing3.YookassaSubscriptionSource
import app.billing4.TimeUpDialog
import app.family.sync.PushNotification2
import com.norleren.gl.Containers.Member
import app.geoloc.R
import kotlinx.coroutines.launch
import app.support.getKglFromActivity

/**
 * The baby-monitor call screen: calls the member's phone, plays what its microphone hears, shows
 * whom the call is with and ends it. Started with the extras
 * "org.appspot.apprtc.ROOMID" (the caller's room), "id" (the called member) and "fcm" (that
 * member's push id).
 */
open class NewCallActivity : AppCompatActivity() {

    private val memberId: String? get() = intent.getStringExtra("id")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)
        // Tells the map screen that it comes back from a call.
        callActive = true
        val member = memberId?.let { getKglFromActivity().family[it] }
        findViewById<TextView>(R.id.call_name).text = member?.name ?: ""
        findViewById<TextView>(R.id.call_status).setText(R.string.call_connecting)
        findViewById<Button>(R.id.end_call).setOnClickListener { finish() }
        // A family whose baby-monitor minutes are used up (and that has no unlimited period) is
        // told so and offered more minutes (bought through the store, so billing connects here).
        PurchasesManager.startConnection(this)
        val source = if (PurchasesManager.isRfUser) YookassaSubscriptionSource() else FirebaseSubscriptionSource()
        // The call starts only when minutes are left.
        lifecycleScope.launch {
            source.getBabyMonitorInfo(getKglFromActivity().familyKey) { info ->
                if (isFinishing || call != null) return@getBabyMonitorInfo
                if (info.isExist && !info.isUnlimited && info.minutesLeft <= 0)
                    TimeUpDialog(this@NewCallActivity, supportFragmentManager).show()
                else member?.let(::startCall)
            }
        }
    }

    /** The link to the member's phone, opened in a room of its own and woken by a push naming it. */
    private var call: WTConnection? = null

    /**
     * Opens the room (owned by this user's room id, the ROOMID extra), wakes the member's phone
     * with a [PushNotification2.BABY_MONITOR_CALL] push naming the room (to the member's push id,
     * the "fcm" extra), and plays the sound that phone sends; "listening" once the phones are
     * linked.
     */
    private fun startCall(member: Member) {
        val status = findViewById<TextView>(R.id.call_status)
        call = object : WTConnection(member, this@NewCallActivity) {
            override fun onIceConnected() {
                super.onIceConnected()
                runOnUiThread { status.setText(R.string.call_listening) }
            }
        }.apply { wakeType = PushNotification2.BABY_MONITOR_CALL; start() }
    }

    override fun onDestroy() {
        // Leaves the room on End and whenever the screen closes.
        call?.disconnect()
        super.onDestroy()
    }

    companion object {
        /**
         * The event code the call ends with; -1 when none, set by the caller before starting.
         */
        var noEventCode = -1

        /**
         * Set while a call was shown; the map screen clears it when it comes back.
         */
        var callActive = false
    }
}
