/*
 * Checks what the baby monitor choice screen does when its start button is pressed, using a family
 * built in memory. setUp resets the Firebase backends and puts the signed-in user "me" into a
 * fresh family "fam". baby() adds one member "b", and its radio flag decides the outcome.
 * pressStartNow() builds the choice screen, clicks the button and drains the main looper, so
 * posted work has run before the assertions. The tests cover four outcomes: a call carrying the
 * member's push token, the switch dialog when the radio is off, the invite dialog for an empty
 * family, and the time-up dialog when the stored call minutes are zero.
 */
package com.norleren.gl.view.acivity

import android.os.Looper
import app.geoloc.R
import android.view.View
import android.widget.TextView
import app.billing4.InviteDialog
import app.billing4.SwitchDialog
import app.billing4.TimeUpDialog
import app.family.sync.DatabaseSelector
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.norleren.gl.Containers.DataStore
import com.norleren.gl.Containers.Member
import com.norleren.gl.KGL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BabyMonitorTest {
    private lateinit var app: KGL

    @Before
    fun setUp() {
        // Reset both backends so records or a session left by an earlier test cannot leak into
        // this one.
        FirebaseDatabase.resetForTests()
        FirebaseAuth.resetForTests()
        app = RuntimeEnvironment.getApplication() as KGL
        // The first test checks that this id becomes the call's room id.
        app.user.id = "me"
        app.family = DataStore("fam", app)
    }

    private fun baby(radioOn: Boolean) = Member().also {
        it.id = "b"
        it.name = "Baby"
        it.fcm = "token-b"
        it.radioOn = radioOn
        // Registering the member under key "b" is what makes the family non-empty; without it the
        // screen takes the empty-family path checked in withNoMembersTheInviteDialogOpens.
        app.family.members["b"] = it
    }

    private fun pressStartNow(): BmChoiceActivity {
        val screen = Robolectric.buildActivity(BmChoiceActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.start_now_button).performClick()
        // The click's effects are posted to the main looper, so nothing can be asserted until it
        // is drained.
        shadowOf(Looper.getMainLooper()).idle()
        return screen
    }

    @Test
    fun startNowCallsTheMemberInRadioMode() {
        baby(radioOn = true)
        val screen = pressStartNow()
        val call = shadowOf(screen).nextStartedActivity
        assertEquals(NewCallActivity::class.java.name, call.component?.className)
        assertEquals("me", call.getStringExtra("org.appspot.apprtc.ROOMID"))
        assertEquals("token-b", call.getStringExtra("fcm"))
        // Once the call has been handed off, the choice screen is expected to finish.
        assertTrue(screen.isFinishing)
        val callScreen = Robolectric.buildActivity(NewCallActivity::class.java, call).setup().get()
        assertEquals("Baby", callScreen.findViewById<TextView>(R.id.call_name).text.toString())
    }

    @Test
    fun aMemberWithTheRadioOffGetsTheSwitchExplained() {
        baby(radioOn = false)
        val screen = pressStartNow()
        assertNull(shadowOf(screen).nextStartedActivity)
        assertTrue(ShadowDialog.getLatestDialog() is SwitchDialog)
    }

    @Test
    fun withNoMembersTheInviteDialogOpens() {
        val screen = pressStartNow()
        assertNull(shadowOf(screen).nextStartedActivity)
        assertTrue(ShadowDialog.getLatestDialog() is InviteDialog)
    }

    @Test
    fun aCallWithTheMinutesUsedUpShowsTimeUp() {
        baby(radioOn = true)
        // Seed zero call time and zero expiry for the family, then idle so the write lands before
        // the call screen reads it.
        DatabaseSelector.getReference2().child("families/fam/bm").setValue(mapOf("callTime" to 0, "expireTime" to 0L))
        shadowOf(Looper.getMainLooper()).idle()
        val call = shadowOf(pressStartNow()).nextStartedActivity
        Robolectric.buildActivity(NewCallActivity::class.java, call).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog() is TimeUpDialog)
        // and the call is not placed: no room is opened for it
        val rooms = FirebaseDatabase.getInstance().getReference("rtc").get()
        // The get task only completes once the looper is drained, so its result is read after
        // idle.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(!rooms.result.exists())
    }
}
