/*
 * Covers both directions of family pushes on the shared fixture. Incoming FCM and OneSignal
 * payloads become local notifications or background actions, and outgoing pushes go through the
 * androidPush and iosPush callables. Incoming pushes reach a freshly created PushReceiver as a
 * RemoteMessage with id, t and v, and the main looper is idled afterwards. shown reads back every
 * posted notification as its channel id and text. Types 40, 777, 201, 202 and 327 are each
 * expected to do their work and post nothing.
 */
package com.norleren.gl

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import app.family.sync.DatabaseSelector
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.norleren.gl.Containers.Geozone
import com.norleren.gl.location.Geofencer
import com.norleren.gl.location.TrackService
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
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private lateinit var kgl: KGL
    /**
     * The getter looks the manager up on every access, so it always uses the kgl set in setUp.
     */
    private val manager get() = kgl.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun setUp() {
        kgl = BackgroundFixture.family()
    }

    /**
     * Pairs each posted notification's channel id with its text, in posting order.
     */
    private fun shown(): List<Pair<String, String>> = shadowOf(manager).allNotifications.map {
        it.channelId to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    }

    /** A push of [type] from Anna, as FCM hands it to PushReceiver. */
    private fun receive(type: Int, value: String = "") {
        // t is put as a string here, while the OneSignal JSON below carries it as a number.
        val message = RemoteMessage(Bundle().apply { putString("id", "a1"); putString("t", "$type"); putString("v", value) })
        Robolectric.buildService(PushReceiver::class.java).create().get().onMessageReceived(message)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun fcmMessage_becomesTheLocalNotificationOnItsChannel() {
        receive(1, "School")

        // a1's name in the fixture has two words, and the expected text uses only the first.
        assertEquals(listOf(NotificationChannelType.ENTER_LEAVE.name to "Anna entered School"), shown())
    }

    @Test
    fun oneSignalPayload_becomesTheLocalNotification() {
        val payload = JSONObject().put("id", "i1").put("t", -4).put("v", "")
        // The sender is i1, the family's iOS member, with t -4; the expected text names that
        // member's low battery.
        PushProcessor().remoteNotificationReceived(kgl, OSNotificationReceivedEvent(OSNotification("n1", payload)))

        assertEquals(listOf(NotificationChannelType.BATTERY.name to "Ivan's phone battery is low"), shown())
    }

    @Test
    fun channelChoice_followsTheTypeAndTheSoundSetting() {
        // Each show adds to the manager, so the second set still holds the first two channels.
        // Only the type 0 push changes, from O_O to CHAT, once sounds are muted.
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
        // An id outside the family and the notifications setting turned off are each expected to
        // post nothing.
        PushNotification("stranger", 1, "Home").show(kgl)
        UserData.notificationsEnabled = false
        PushNotification("a1", 1, "Home").show(kgl)

        assertTrue(shown().isEmpty())
    }

    @Test
    fun send_goesToTheAndroidAndIosTokensThroughTheirCallables() {
        val android = BackgroundFixture.calls("androidPush")
        val ios = BackgroundFixture.calls("iosPush")
        // One send reaches both members: a1's fcm token through androidPush and i1's pt token
        // through iosPush, each in its own include_player_ids list.
        PushNotification(-3).send("par")
        ShadowLooper.idleMainLooper()

        assertEquals(listOf("tokA"), (android.single() as Map<*, *>)["include_player_ids"])
        assertEquals(listOf("tokI"), (ios.single() as Map<*, *>)["include_player_ids"])
        // The data map carries the sender id me, the type and an empty value.
        assertEquals(mapOf("id" to "me", "v" to "", "t" to -3), (ios.single() as Map<*, *>)["data"])
    }

    @Test
    fun newFcmToken_isStoredOnTheUsersRecord() {
        // The token is expected under the signed-in uid, so sign-in must finish before onNewToken
        // runs.
        FirebaseAuth.getInstance().signInAnonymously()
        ShadowLooper.idleMainLooper()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        PushReceiver().onNewToken("tok-new")

        assertEquals("tok-new", read("users/$uid/fcm"))
    }

    @Test
    fun positionRequest40_uploadsThisPhonesPosition() {
        val locationManager = kgl.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.1; longitude = 37.2; time = 1 })
        // Type 40 carries no value; the simulated GPS fix is expected to reach users/me/lat
        // without any notification.
        receive(40)

        assertEquals(55.1, (read("users/me/lat") as Number).toDouble(), 1e-9)
        assertTrue(shown().isEmpty())
    }

    @Test
    fun liveTracking777_startsTrackingThisPhone() {
        receive(777)

        assertEquals(TrackService::class.java.name, shadowOf(kgl).nextStartedService.component!!.className)
        assertTrue(shown().isEmpty())
    }

    @Test
    fun zoneAdded201_isWatchedUnderTheMakersKey() {
        val zone = Geozone("School", LatLng(55.0, 37.0), 100.0)
        // The zone is stored under the family's geofences at -k1 before the push, and the push
        // value is the zone's string form.
        DatabaseSelector.getReference2().child("families/fam/geofences/-k1").setValue(zone)
        val pushed = BackgroundFixture.calls("androidPush")
        receive(201, zone.toString())

        assertEquals(zone, kgl.zones["-k1"])
        // A point at the zone's centre must then push type 1, which shows the zone is watched and
        // not only stored.
        Geofencer.check(Location("gps").apply { latitude = 55.0; longitude = 37.0 }, kgl)
        ShadowLooper.idleMainLooper()
        assertEquals(1, ((pushed.single() as Map<*, *>)["data"] as Map<*, *>)["t"])
        assertTrue(shown().isEmpty())
    }

    @Test
    fun zoneRemoved202_leavesThisPhonesZones() {
        // putZone seeds the zone directly, so only its removal is under test.
        kgl.putZone("-k1", Geozone("School", LatLng(55.0, 37.0), 100.0))
        receive(202, "-k1")

        assertTrue(kgl.zones.isEmpty())
        assertTrue(shown().isEmpty())
    }

    @Test
    fun newPhoto327_reloadsTheSendersPhoto() {
        val old = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        KGL.bitmapCache["a1"] = old
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The new image is uploaded before the push so the reload can find it.
        FirebaseStorage.getInstance().getReferenceFromUrl("gs://storage-bucket.example/fam/a1").putBytes(png.toByteArray())
        ShadowLooper.idleMainLooper()
        receive(327)

        // The reload finishes on another thread, so this polls up to 100 times at 20 ms, about two
        // seconds, idling the looper so posted results are applied.
        repeat(100) { if (KGL.bitmapCache["a1"] === old) { Thread.sleep(20); ShadowLooper.idleMainLooper() } }
        assertTrue(KGL.bitmapCache["a1"].let { it != null && it !== old })
        assertTrue(shown().isEmpty())
    }
}
