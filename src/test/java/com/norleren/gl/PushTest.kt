package com.norleren.gl

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.RemoteMessage
import com.norleren.gl.BackgroundFixture.read
import com.norleren.gl.backend.notifications.NotificationChannelType
import com.norleren.gl.backend.notifications.PushNotification
import com.norleren.gl.backend.user.UserData
import com.onesignal.OSNotification
import com.onesignal.OSNotificationReceivedEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private lateinit var kgl: KGL
    private val manager get() = kgl.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun setUp() {
        kgl = BackgroundFixture.family()
    }

    private fun shown(): List<Pair<String, String>> = shadowOf(manager).allNotifications.map {
        it.channelId to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    }

    @Test
    fun fcmMessage_becomesTheLocalNotificationOnItsChannel() {
        val message = RemoteMessage(Bundle().apply { putString("id", "a1"); putString("t", "1"); putString("v", "School") })
        Robolectric.buildService(PushReceiver::class.java).create().get().onMessageReceived(message)

        assertEquals(listOf(NotificationChannelType.ENTER_LEAVE.name to "Anna entered School"), shown())
    }

    @Test
    fun oneSignalPayload_becomesTheLocalNotification() {
        val payload = JSONObject().put("id", "i1").put("t", -4).put("v", "")
        PushProcessor().remoteNotificationReceived(kgl, OSNotificationReceivedEvent(OSNotification("n1", payload)))

        assertEquals(listOf(NotificationChannelType.BATTERY.name to "Ivan's phone battery is low"), shown())
    }

    @Test
    fun channelChoice_followsTheTypeAndTheSoundSetting() {
        UserData.systemSoundsMuted = false
        PushNotification("a1", 1, "Home").show(kgl)
        PushNotification("i1", -3).show(kgl)
        PushNotification("a1", 0, "hi").show(kgl)
        assertEquals(setOf("KNOCK_KNOCK", "GPS_OFF", "O_O"), shown().map { it.first }.toSet())
        UserData.systemSoundsMuted = true
        PushNotification("a1", 0, "hi").show(kgl)
        assertEquals(setOf("KNOCK_KNOCK", "GPS_OFF", "CHAT"), shown().map { it.first }.toSet())
    }

    @Test
    fun unknownSenderOrNotificationsOff_showNothing() {
        PushNotification("stranger", 1, "Home").show(kgl)
        UserData.notificationsEnabled = false
        PushNotification("a1", 1, "Home").show(kgl)

        assertTrue(shown().isEmpty())
    }

    @Test
    fun send_goesToTheAndroidAndIosTokensThroughTheirCallables() {
        val android = BackgroundFixture.calls("androidPush")
        val ios = BackgroundFixture.calls("iosPush")
        PushNotification(-3).send("par")
        ShadowLooper.idleMainLooper()

        assertEquals(listOf("tokA"), (android.single() as Map<*, *>)["include_player_ids"])
        assertEquals(listOf("tokI"), (ios.single() as Map<*, *>)["include_player_ids"])
        assertEquals(mapOf("id" to "me", "v" to "", "t" to -3), (ios.single() as Map<*, *>)["data"])
    }

    @Test
    fun newFcmToken_isStoredOnTheUsersRecord() {
        FirebaseAuth.getInstance().signInAnonymously()
        ShadowLooper.idleMainLooper()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        PushReceiver().onNewToken("tok-new")

        assertEquals("tok-new", read("users/$uid/fcm"))
    }
}
