/*
 * Robolectric tests that start SplashScreen and read where it went: the next activity or service
 * recorded by its shadow, or the fragment and views it shows. Each test sets its inputs before
 * start(), namely the application's familyStatus, UserData.babyMonitorEnabled or a remote config
 * override. The @After method resets the override and the flag so that neither carries into the
 * next test.
 */
package com.norleren.gl.view.acivity

import android.os.Looper
import android.widget.Button
import app.geoloc.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.norleren.gl.KGL
import com.norleren.gl.backend.user.UserData
import com.norleren.gl.service.PermanentService
import fragments.IntroFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The launcher routes by the family status and the required app version. */
@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {
    /**
     * A getter, so each test reaches the application instance Robolectric builds for that test.
     */
    private val kgl get() = RuntimeEnvironment.getApplication() as KGL

    @After
    fun config() {
        FirebaseRemoteConfig.setOverridesForTests(null)
        UserData.babyMonitorEnabled = false
    }

    private fun start() = Robolectric.buildActivity(SplashScreen::class.java).setup().get()

    /**
     * Null when nothing was started; otherwise the class name from the started intent's component.
     */
    private fun started(splash: SplashScreen) = shadowOf(splash).nextStartedActivity?.component?.className

    @Test
    fun freshInstallGoesFromRoleChoiceThroughIntroToSignIn() {
        val splash = start()
        val button = splash.findViewById<Button>(R.id.button7)
        button.performClick()
        // The fragment change is applied on the looper, so it is drained before the fragment is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(splash.supportFragmentManager.findFragmentById(R.id.root) is IntroFragment)
        assertNull(started(splash))

        // The same button now moves on from the intro and starts AuthActivity.
        button.performClick()
        assertEquals(AuthActivity::class.java.name, started(splash))
    }

    @Test
    fun outdatedBuildShowsTheUpdateScreen() {
        // The override sets a required version above this build's own, so the launcher shows the
        // update button instead of the role choice and starts nothing.
        FirebaseRemoteConfig.setOverridesForTests(mapOf("minimum_android_version" to 1349))
        val splash = start()
        assertNotNull(splash.findViewById(R.id.update_button))
        assertNull(splash.findViewById(R.id.button7))
        assertNull(started(splash))
    }

    @Test
    fun userWithoutFamilyGoesToFamilySetup() {
        // Status -1 leads to FamilyActivity; the next test shows status 0 leads to MainActivity.
        kgl.familyStatus = -1
        assertEquals(FamilyActivity::class.java.name, started(start()))
    }

    @Test
    fun familyMemberGoesToTheMap() {
        kgl.familyStatus = 0
        assertEquals(MainActivity::class.java.name, started(start()))
    }

    @Test
    fun radioModeHandsOverToThePermanentService() {
        UserData.babyMonitorEnabled = true
        val splash = start()
        // In this mode the launcher starts a service instead of an activity, so the service record
        // is read.
        assertEquals(PermanentService::class.java.name, shadowOf(splash).nextStartedService?.component?.className)
    }
}
