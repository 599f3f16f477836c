/*
 * Tests the two location permission steps of onboarding. answer() builds a step, taps its button,
 * reads the permission request the screen made, grants it in the app shadow when the answer is a
 * grant, and delivers the result through onRequestPermissionsResult. A grant on the first step
 * leads to the second step, and a denial leads to SplashScreen. The second step asks for
 * background location and then opens SplashScreen.
 */
package com.norleren.gl.view.acivity

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import app.geoloc.R
import com.norleren.gl.OnboardingKit
import com.norleren.gl.OnboardingKit.kgl
import com.norleren.gl.OnboardingKit.startedClass
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LocationPermissionActivityTest {
    @Before
    fun setUp() {
        OnboardingKit.signedIn()
    }

    /** Taps the screen's button and answers its permission request with [result]. */
    private fun <T : android.app.Activity> answer(type: Class<T>, result: Int): T {
        val activity = Robolectric.buildActivity(type).setup().get()
        activity.findViewById<View>(R.id.button8).performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        // Granting in the shadow as well keeps later permission checks consistent with the answer
        // delivered just after.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(kgl).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
        return activity
    }

    @Test
    fun grant_goesOnToTheBackgroundStepAndThenIntoTheApp() {
        val first = answer(LocationPermissionActivity::class.java, PackageManager.PERMISSION_GRANTED)
        // startedClass reads the next started screen's class from the activity.
        assertEquals(LocationPermissionActivity2::class.java.name, startedClass(first))

        val second = answer(LocationPermissionActivity2::class.java, PackageManager.PERMISSION_GRANTED)

        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(second).lastRequestedPermission.requestedPermissions[0])
        assertEquals(SplashScreen::class.java.name, startedClass(second))
        // After both grants the user is expected to be at familyStatus 0.
        assertEquals(0, kgl.familyStatus)
    }

    @Test
    fun deny_isLoggedAsDeniedAndLaterVisitsOfferTheSettingsPage() {
        val first = answer(LocationPermissionActivity::class.java, PackageManager.PERMISSION_DENIED)

        assertEquals(SplashScreen::class.java.name, startedClass(first))
        // The denial is expected in the FirebaseAnalytics log tag as the screen-passed event with
        // result=denied.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { "location_permission_screen_passed" in it.msg && "result=denied" in it.msg })

        val second = Robolectric.buildActivity(LocationPermissionActivity2::class.java).setup().get()
        // After the denial, the second step's button opens this package's details page in Settings
        // and finishes the screen.
        second.findViewById<View>(R.id.button8).performClick()

        val settings = shadowOf(second).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${kgl.packageName}", settings.dataString)
        assertTrue(second.isFinishing)
    }
}
