/*
 * Tests joining a family by typing a 7-digit code. typeCode() clears earlier snackbars, builds the
 * join screen, types the code and drains posted work, so typing alone sends a full-length code.
 * Each test seeds the family with OnboardingKit and the code "2482913". The checks read
 * membership, the user's record, the texts on screen and the list of called functions.
 */
package com.norleren.gl.view.acivity

import android.view.View
import android.widget.EditText
import app.geoloc.R
import com.norleren.gl.OnboardingKit
import com.norleren.gl.OnboardingKit.calls
import com.norleren.gl.OnboardingKit.idle
import com.norleren.gl.OnboardingKit.kgl
import com.norleren.gl.OnboardingKit.members
import com.norleren.gl.OnboardingKit.startedClass
import com.norleren.gl.OnboardingKit.texts
import com.norleren.gl.OnboardingKit.userRecord
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JoinActivityTest {
    /** On shard 2: the key ends with 2, its 7-digit codes start with 2. */
    private val key = "FAMILYKEY000000000022"

    private fun typeCode(code: String): JoinActivity {
        // Snackbars from an earlier screen in the same test would otherwise be read as this
        // screen's message.
        OnboardingKit.freshSnackbars()
        val activity = Robolectric.buildActivity(JoinActivity::class.java).setup().get()
        // No join click follows; typing seven characters is what sends the code.
        activity.findViewById<EditText>(R.id.codeValue).setText(code)
        idle()
        return activity
    }

    @Test
    fun typedCode_joinsOnTheCodesShardAndGoesToThePermissionStep() {
        val uid = OnboardingKit.signedIn()
        OnboardingKit.family(key, "inviter", code = "2482913")

        val activity = typeCode("2482913")

        assertEquals(setOf("inviter", uid), members(key))
        assertEquals(key, userRecord(key, uid)!!["famKey"])
        assertEquals(LocationPermissionActivity::class.java.name, startedClass(activity))
    }

    @Test
    fun wrongOrUnknownCode_isRefusedWithItsMessage() {
        val uid = OnboardingKit.signedIn()
        OnboardingKit.family(key, "inviter", code = "2482913")
        val wrongCode = kgl.getString(R.string.wrong_code)

        // "2111111" starts with the seeded shard's digit but is not its code. "9482913" has the
        // right digits after a first digit for which no family was seeded. Both must show
        // wrong_code and start nothing.
        for (code in listOf("2111111", "9482913")) {
            val activity = typeCode(code)
            assertTrue(code, wrongCode in texts(activity))
            assertNull(code, startedClass(activity))
        }
        // Across both codes, only one function call was made.
        assertEquals("only the code on an existing shard is sent", listOf("joinByCode"), calls)
        assertFalse(uid in members(key))
    }

    @Test
    fun fullFamily_refusesTheCode() {
        val uid = OnboardingKit.signedIn()
        // Two existing members make the family full, so this code is refused.
        OnboardingKit.family(key, "inviter", "second", code = "2482913")

        val activity = typeCode("2482913")

        assertTrue("Group is full" in texts(activity))
        assertFalse(uid in members(key))
        assertNull(startedClass(activity))
    }

    @Test
    fun shortCode_isNotSent() {
        OnboardingKit.signedIn()
        val activity = typeCode("482")
        assertEquals("typing fewer than 7 characters sends nothing", emptyList<String>(), calls)

        // Pressing join with only three characters shows wrong_code on screen and still calls
        // nothing.
        activity.findViewById<View>(R.id.join).performClick()
        idle()

        assertTrue(kgl.getString(R.string.wrong_code) in texts(activity))
        assertEquals(emptyList<String>(), calls)
    }
}
