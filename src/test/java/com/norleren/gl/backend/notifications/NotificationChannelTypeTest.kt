/*
 * Checks the channels that createChannel registers with the system notification manager. The
 * channel id is the enum constant's name, and importance, group, sound, vibration and lights
 * follow the type: the tests cover one loud type in the family group and one quiet type with no
 * group.
 */
package com.norleren.gl.backend.notifications

import android.app.NotificationManager
import android.content.Context
import app.geoloc.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationChannelTypeTest {
    private val manager = RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Test
    fun createChannel_registersTheChannelUnderItsNameWithGroupAndSound() {
        NotificationChannelType.KNOCK_KNOCK.createChannel(manager)

        val channel = manager.getNotificationChannel("KNOCK_KNOCK")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals("family", channel.group)
        // The group must be registered with the manager itself, not only named on the channel.
        assertEquals("family", manager.getNotificationChannelGroup("family").id)
        // The sound URI is built from the package name and the raw resource id, so renaming either
        // one changes it.
        assertEquals("android.resource://app.geoloc/${R.raw.knock_knock}", channel.sound.toString())
    }

    @Test
    fun createChannel_quietChannelsHaveNoVibrationLightsOrGroup() {
        NotificationChannelType.GPS.createChannel(manager)

        val channel = manager.getNotificationChannel("GPS")
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        // Vibration and lights are expected to be off on the low-importance channel.
        assertFalse(channel.shouldVibrate())
        assertFalse(channel.shouldShowLights())
        assertNull(channel.group)
    }
}
