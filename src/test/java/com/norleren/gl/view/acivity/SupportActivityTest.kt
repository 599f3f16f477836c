/*
 * Tests that fill SupportActivity's two fields, fire its send menu item, and check three things:
 * what reaches the database under "support", the latest toast, and whether the activity finishes.
 * A third test calls the "support" callable directly, without the form. @Before resets the
 * database so that the children and value read through requests come from the current test alone.
 */
package com.norleren.gl.view.acivity

import android.widget.EditText
import app.geoloc.R
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The support form and the server's `support` callable behind it. */
@RunWith(RobolectricTestRunner::class)
class SupportActivityTest {
    /**
     * Reads the whole support node on each use. get() returns a Task, the looper is drained so it
     * completes, and then the snapshot is taken from result.
     */
    private val requests get() = FirebaseDatabase.getInstance().reference.child("support").get()
        .also { ShadowLooper.idleMainLooper() }.result

    @Before
    fun setUp() = FirebaseDatabase.resetForTests()

    private fun send(email: String, message: String): SupportActivity {
        val activity = Robolectric.buildActivity(SupportActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.from_field).setText(email)
        activity.findViewById<EditText>(R.id.message_field).setText(message)
        // Sending goes through onOptionsItemSelected with a fake menu item, as a tap on the
        // toolbar action would.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.send_button))
        ShadowLooper.idleMainLooper()
        return activity
    }

    @Test
    fun formSendsEmailMessageAndDeviceInfo() {
        val activity = send("ann@example.com", "The map\nis empty")

        // single() fails if the form wrote no request or more than one.
        val request = requests.children.single()
        assertEquals("ann@example.com", request.child("email").value)
        val message = request.child("message").value as String
        // The stored message has its line break as CRLF, followed by device info that includes the
        // API level. The message is passed as the failure text so a mismatch shows the stored
        // body.
        assertTrue(message, message.startsWith("The map\r\nis empty\r\n") && "API level: " in message)
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun emptyOrMalformedAddressIsRefusedOnTheScreen() {
        // An empty address and a bare name both get the same toast and leave the activity open.
        for (email in listOf("", "ann")) {
            val activity = send(email, "help")
            assertEquals("Invalid email address", ShadowToast.getTextOfLatestToast())
            assertFalse(activity.isFinishing)
        }
        // A null value shows that no attempt wrote anything under support.
        assertNull(requests.value)
    }

    @Test
    fun serverRefusesAnEmptyMessage() {
        // The message here is whitespace only, so this checks the server's own refusal apart from
        // the form's address check.
        val call = FirebaseFunctions.getInstance().getHttpsCallable("support")
            .call(mapOf("email" to "ann@example.com", "message" to " "))
        ShadowLooper.idleMainLooper()
        // The task failed, so its exception is cast to read the callable's error code.
        assertEquals(FirebaseFunctionsException.Code.INVALID_ARGUMENT, (call.exception as FirebaseFunctionsException).code)
        assertNull(requests.value)
    }
}
