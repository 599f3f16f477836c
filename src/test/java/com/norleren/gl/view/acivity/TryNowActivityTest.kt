/*
 * Tests the two buttons of TryNowActivity for a user signed in by OnboardingKit and set to free.
 * Buying with billing left unpaid keeps the user free and on the paywall. Skipping starts
 * LocationPermissionActivity and finishes the activity.
 */
package com.norleren.gl.view.acivity

import android.view.View
import app.geoloc.R
import com.norleren.gl.KGL
import com.norleren.gl.OnboardingKit
import com.norleren.gl.OnboardingKit.idle
import com.norleren.gl.OnboardingKit.startedClass
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TryNowActivityTest {
    @Before
    fun setUp() {
        OnboardingKit.signedIn()
        // With expiry at 0, any premium state after the click could only come from the purchase
        // flow.
        KGL.expiry = 0L
    }

    @Test
    fun subscribe_withBillingUnpaidKeepsTheUserFreeOnThePaywall() {
        val activity = Robolectric.buildActivity(TryNowActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.buy_btn).performClick()
        // Lets the billing flow's posted callbacks run before the state is checked.
        idle()

        assertFalse(KGL.isPremium())
        // A null started class means no activity was launched.
        assertNull(startedClass(activity))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun skip_goesToThePermissionStepWithoutLocation() {
        val activity = Robolectric.buildActivity(TryNowActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.skip_btn).performClick()

        assertEquals(LocationPermissionActivity::class.java.name, startedClass(activity))
        assertTrue(activity.isFinishing)
    }
}
