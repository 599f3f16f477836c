/*
 * Tests the family screen, which either creates a new family or rejoins the one whose key is
 * already on the user. OnboardingKit supplies the signed-in user, seeded families, the
 * "joinFamily" function, the list of called functions and the database readers. Each test builds
 * the screen, drains posted work with idle(), and then checks membership, the user's record and
 * which screen was started next. Covered: creating a family, rejoining, a full family and a
 * failing call.
 */
package com.norleren.gl.view.acivity

import android.view.View
import app.geoloc.R
import com.norleren.gl.OnboardingKit
import com.norleren.gl.OnboardingKit.calls
import com.norleren.gl.OnboardingKit.idle
import com.norleren.gl.OnboardingKit.kgl
import com.norleren.gl.OnboardingKit.members
import com.norleren.gl.OnboardingKit.startedClass
import com.norleren.gl.OnboardingKit.userRecord
import com.google.firebase.functions.FirebaseFunctions
import com.wang.avi.AVLoadingIndicatorView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FamilyActivityTest {
    /**
     * Key shared by the join tests; each one seeds a family under it with OnboardingKit.family
     * before building the screen.
     */
    private val key = "FAMILYKEY00000000001"

    @Test
    fun createFamily_holdsTheUserOnTheDefaultShardAndOffersTheTrial() {
        val uid = OnboardingKit.signedIn()
        val activity = Robolectric.buildActivity(FamilyActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.create_button).performClick()
        idle()

        // The create path is expected to store the new key on the user; !! fails the test if none
        // was stored.
        val famKey = kgl.user.famKey!!
        assertEquals("new families live on shard 2", '2', famKey.last())
        assertEquals(setOf(uid), members(famKey))
        assertEquals(famKey, userRecord(famKey, uid)!!["famKey"])
        // A freshly created family leaves the user at familyStatus 0.
        assertEquals(0, kgl.familyStatus)
        assertEquals(TryNowActivity::class.java.name, startedClass(activity))
    }

    @Test
    fun storedKey_rejoinsOnceAndGoesToThePermissionStep() {
        val uid = OnboardingKit.signedIn()
        OnboardingKit.family(key, "inviter")
        kgl.user.famKey = key
        val activity = Robolectric.buildActivity(FamilyActivity::class.java).setup().get()
        idle()

        // calls records every function invoked, so one entry proves the stored key was sent
        // exactly once.
        assertEquals(listOf("joinFamily"), calls)
        assertEquals(setOf("inviter", uid), members(key))
        assertEquals(LocationPermissionActivity::class.java.name, startedClass(activity))
        assertNull("one join routes on once", startedClass(activity))
    }

    @Test
    fun fullFamily_refusesTheJoinWithItsMessage() {
        val uid = OnboardingKit.signedIn()
        // Two existing members are enough to make the family full for this join.
        OnboardingKit.family(key, "inviter", "second")
        kgl.user.famKey = key
        val activity = Robolectric.buildActivity(FamilyActivity::class.java).setup().get()
        idle()

        assertEquals("Code expired or family is full", ShadowToast.getTextOfLatestToast())
        assertFalse(uid in members(key))
        assertNull(startedClass(activity))
    }

    @Test
    fun aFailedJoinCall_endsTheWaitWithAnError() {
        OnboardingKit.signedIn()
        // The registered handler throws, so the join fails. The screen must show "Unknown error",
        // hide the loading indicator and start nothing.
        FirebaseFunctions.register("joinFamily") { error("offline") }
        kgl.user.famKey = key
        val activity = Robolectric.buildActivity(FamilyActivity::class.java).setup().get()
        idle()

        assertEquals("Unknown error", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(android.R.id.content).firstOf(AVLoadingIndicatorView::class.java)!!.visibility)
        assertNull(startedClass(activity))
    }
}
