/*
 * Tests AuthActivity's two sign-in paths after OnboardingKit.reset. The anonymous path must set
 * kgl.user.id to the Firebase uid and familyStatus to -1, open FamilyActivity and clear
 * restorePending. The Google path is for an account whose users/<uid> record already exists; it
 * must restore that record's famKey and also open FamilyActivity.
 */
package com.norleren.gl.view.acivity

import android.app.Activity
import android.content.Intent
import android.view.View
import app.family.sync.DatabaseSelector
import app.geoloc.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.norleren.gl.OnboardingKit
import com.norleren.gl.backend.user.UserData
import com.norleren.gl.OnboardingKit.idle
import com.norleren.gl.OnboardingKit.kgl
import com.norleren.gl.OnboardingKit.startedClass
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthActivityTest {
    @Before
    fun setUp() = OnboardingKit.reset()

    @Test
    fun anonymousSignIn_newUserGetsTheUidAndGoesOnToFamilySetup() {
        // restorePending starts true after the reset, as on a new install.
        assertTrue(UserData.restorePending) // a fresh install
        val activity = Robolectric.buildActivity(AuthActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.anon_button).performClick()
        idle()

        assertEquals(FirebaseAuth.getInstance().uid, kgl.user.id)
        assertEquals(-1, kgl.familyStatus)
        assertEquals(FamilyActivity::class.java.name, startedClass(activity))
        // The screen asked the store once to restore the purchases (it has none here).
        repeat(100) { if (UserData.restorePending) Thread.sleep(10) }
        assertFalse(UserData.restorePending)
    }

    @Test
    fun googleSignIn_returningUserGetsTheStoredRecordAndFamilyBack() {
        // An earlier install signed this account in and stored its record.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("stand-in-id-token-ann@example.com", null))
        idle()
        val uid = FirebaseAuth.getInstance().uid!!
        FirebaseAuth.getInstance().signOut()
        DatabaseSelector.getReference2().child("users/$uid").setValue(mapOf("id" to uid, "name" to "Ann", "famKey" to "FAMILYKEY00000000001"))
        idle()
        val activity = Robolectric.buildActivity(AuthActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.google_button).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // The chooser's result names the account through the authAccount extra. The activity must
        // sign it in to the same uid as before.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("authAccount", "ann@example.com"))
        idle()

        assertEquals(uid, kgl.user.id)
        // famKey comes from the stored users record, which shows that the record was read back
        // after sign-in.
        assertEquals("FAMILYKEY00000000001", kgl.user.famKey)
        assertEquals(FamilyActivity::class.java.name, startedClass(activity))
    }
}
