/*
 * Tests PermanentService's foreground notification and its link to the baby monitor setting. setup
 * builds the family through BackgroundFixture and turns babyMonitorEnabled on. The first test
 * expects a min-priority PERM-channel notification with the geoloc_is_active text, and expects
 * TemporarySerice to be stopped. The second test unchecks the EditActivity switch and looks for a
 * stop of PermanentService among the recorded stops.
 */
package com.norleren.gl.service

import android.Manifest
import android.app.Notification
import android.content.Intent
import app.geoloc.R
import com.nightonke.faceofftogglebutton.FaceOffToggleButton
import com.norleren.gl.BackgroundFixture
import com.norleren.gl.KGL
import com.norleren.gl.backend.notifications.NotificationChannelType
import com.norleren.gl.backend.user.UserData
import com.norleren.gl.view.acivity.EditActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermanentServiceTest {
    private lateinit var kgl: KGL

    @Before
    fun setUp() {
        kgl = BackgroundFixture.family()
        UserData.babyMonitorEnabled = true
    }

    @Test
    fun permanentService_runsWithItsQuietNotificationAndTakesOverFromTheTemporaryOne() {
        // TemporarySerice is created first so that there is one to stop when PermanentService
        // starts.
        Robolectric.buildService(TemporarySerice::class.java).create()
        val service = Robolectric.buildService(PermanentService::class.java).create().startCommand(0, 1).get()

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(NotificationChannelType.PERM.name, notification.channelId)
        assertEquals(kgl.getString(R.string.geoloc_is_active), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Notification priority is deprecated, hence the suppression, but the field is still set
        // and checked.
        @Suppress("DEPRECATION")
        assertEquals(Notification.PRIORITY_MIN, notification.priority)
        assertTrue(PermanentService.isRunning())
        // The first recorded stop must be TemporarySerice.
        assertEquals(TemporarySerice::class.java.name, shadowOf(kgl).nextStoppedService.component!!.className)
    }

    @Test
    fun babyMonitorSwitchedOff_stopsThePermanentService() {
        shadowOf(kgl).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val controller = Robolectric.buildService(PermanentService::class.java).create().startCommand(0, 1)
        val activity = Robolectric.buildActivity(EditActivity::class.java).setup().get()

        activity.findViewById<FaceOffToggleButton>(R.id.switch1).isChecked = false

        // Each call to nextStoppedService takes one recorded stop, and a null ends the sequence.
        // any stops at the first PermanentService match and is false if none is found.
        assertTrue(generateSequence { shadowOf(kgl).nextStoppedService }.any { it.component!!.className == PermanentService::class.java.name })
        // isRunning is checked only after destroy, so it must be false once onDestroy has run.
        controller.destroy()
        assertFalse(PermanentService.isRunning())
    }
}
