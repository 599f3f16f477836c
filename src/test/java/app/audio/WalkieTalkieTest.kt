package app.audio

import android.Manifest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.audiofx.LoudnessEnhancer
import com.score.rahasak.utils.OpusDecoder
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.geoloc.R
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.storage.FirebaseStorage
import com.norleren.gl.BackgroundFixture
import com.norleren.gl.PushReceiver
import com.onesignal.OneSignal
import com.norleren.gl.Containers.DataStore
import com.norleren.gl.Containers.Member
import com.norleren.gl.KGL
import com.norleren.gl.backend.user.UserData
import com.norleren.gl.view.acivity.MainActivity
import com.norleren.gl.view.acivity.NewCallActivity
import com.norleren.gl.walkietalkie.WTService
import app.geoloc2.ServerClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayedAudioTrack::class, PhoneSharedPreferencesEditor::class])
class WalkieTalkieTest {
    private lateinit var app: KGL
    private val framesRecorded = AtomicInteger()
    /** One 10 ms frame of a 440 Hz tone, 16-bit little-endian: what the microphone hears. */
    private val tone = ByteArray(320).also { frame ->
        for (i in 0 until 160) {
            val s = (8000 * sin(2 * Math.PI * 440 * i / 16000)).toInt()
            frame[2 * i] = s.toByte()
            frame[2 * i + 1] = (s shr 8).toByte()
        }
    }

    private fun member(id: String, os: String = "A") = Member().also {
        it.id = id
        it.os = os
        app.family.members[id] = it
    }

    @Before
    fun setUp() {
        FirebaseDatabase.resetForTests()
        FirebaseAuth.resetForTests()
        FirebaseStorage.resetForTests()
        app = RuntimeEnvironment.getApplication() as KGL
        app.user.id = "me"
        app.family = DataStore("fam", app)
        UserData.walkieTalkieSound = false
        WTCore.getConnections().clear()
        WTCore.playerQueue.clear()
        WTCore.setActive(false)
        // The speaker and the decoder are made ready once, as on a phone that has played before:
        // a received stream must play within the one second its stop timer allows.
        LoudnessEnhancer(AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, 640, AudioTrack.MODE_STREAM).audioSessionId).release()
        OpusDecoder().init(16000, 1)
        synchronized(PlayedAudioTrack.samples) { PlayedAudioTrack.samples.clear() }
        // The microphone hears a 440 Hz tone, in 10 ms frames at the pace of a real one.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(10)
                System.arraycopy(tone, 0, audioData, offsetInBytes, sizeInBytes)
                framesRecorded.incrementAndGet()
                return sizeInBytes
            }
        })
    }

    @After
    fun tearDown() {
        PlayedAudioTrack.gate = null
        ShadowAudioRecord.clearSource()
    }

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun roomKey(): String? {
        var key: String? = null
        FirebaseDatabase.getInstance().getReference("rtc").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { key = snapshot.children.firstOrNull()?.key }
            override fun onCancelled(error: DatabaseError) {}
        })
        shadowOf(Looper.getMainLooper()).idle()
        return key
    }

    /** The storage stand-in hands task results out on the main looper. */
    private fun <T> done(task: Task<T>): T {
        shadowOf(Looper.getMainLooper()).idle()
        return task.result
    }

    /** A wake-up push of [type] naming [room], as b's phone (this same app) receives it from "me". */
    private fun wakeUp(type: Any?, room: Any?) = Robolectric.buildService(PushReceiver::class.java).create().get()
        .onMessageReceived(RemoteMessage(Bundle().apply { putString("id", "me"); putString("t", "$type"); putString("v", "$room") }))

    private fun played() = synchronized(PlayedAudioTrack.samples) { PlayedAudioTrack.samples.toList() }

    private fun mapButton(): View {
        KGL.expiry = System.currentTimeMillis() + 86_400_000
        UserData.hintShown = true
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return Robolectric.buildActivity(MainActivity::class.java).create().get().walkieTalkieBtn
    }

    @Test
    fun holdingTheMapButtonSendsWhatTheOtherSidePlays() {
        member("b")
        val button = mapButton()

        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        // b's phone gets the wake-up push naming the room, from "me", a member of its family.
        member("me")
        wakeUp(1111, roomKey())
        waitFor { framesRecorded.get() >= 30 }
        button.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 0f, 0f, 0))
        waitFor { played().isNotEmpty() && !WTCore.isActive() }

        assertFalse(WTCore.isRecording())
        val samples = played()
        // Every frame, give or take the last few: the player's idle timer may end it first on a loaded machine.
        assertTrue("${samples.size} of ${framesRecorded.get()} frames", samples.size / 160 in framesRecorded.get() - 10..framesRecorded.get())
        val rms = sqrt(samples.sumOf { it.toDouble() * it } / samples.size)
        assertTrue("played level $rms", rms > 2000)
    }

    @Test
    fun aCancelledPressStopsTheRecording() {
        member("b")
        val button = mapButton()
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        waitFor { framesRecorded.get() >= 3 }
        button.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_CANCEL, 0f, 0f, 0))
        assertFalse(WTCore.isRecording())
    }

    @Test
    fun aLinkHandsUncaughtExceptionsOnToTheHandlerSetBefore() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val seen = ArrayList<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen += e }
        try {
            WTCore.connect(member("b"))
            Thread { throw IllegalStateException("broken") }.apply { start(); join() }
            assertEquals("broken", seen.single().message)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun iosMembersGetTheRecordingThroughStorageAndAPush() {
        member("i", "I").pushId = "push-i"
        member("j", "I").apply { pushId = "push-j"; wtOn = false }
        member("k", "I").pushId = "push-k"
        UserData.ignoredWtMemberIds.add("k")
        OneSignal.postedNotifications.clear()
        val button = mapButton()

        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        waitFor { framesRecorded.get() >= 30 }
        button.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 0f, 0f, 0))
        waitFor { OneSignal.postedNotifications.isNotEmpty() }

        val stored = done(FirebaseStorage.getInstance("gs://audio-bucket.example").reference.child("fam/me").listAll()).items.single()
        assertTrue(stored.toString(), Regex("gs://audio-bucket.example/fam/me/\\d+\\.mp3").matches(stored.toString()))
        // The AAC stand-in passes the samples through: each 7-byte ADTS header is followed by one recorded frame.
        val frames = done(stored.getBytes(1L shl 20)).toList().chunked(7 + tone.size)
        assertTrue(frames.size >= 20)
        assertTrue(frames.all { it.drop(7) == tone.toList() })
        val push = OneSignal.postedNotifications.single()
        assertEquals("[\"push-i\"]", push.getJSONArray("include_player_ids").toString())
        assertEquals(-6, push.getJSONObject("data").getInt("t"))
        assertEquals(done(stored.downloadUrl).toString(), push.getJSONObject("data").getString("v"))
    }

    @Test
    fun onlyAndroidMembersWithTheWalkieTalkieOnAndNotIgnoredAreCalled() {
        member("b")
        member("c").wtOn = false
        member("d")
        member("i", "I")
        UserData.ignoredWtMemberIds.add("d")
        WTCore.startRecording()
        WTCore.stopRecording()
        assertEquals(setOf("b"), WTCore.getConnections().keys)
    }

    @Test
    fun linksCloseAfterThreeMinutesWithoutTalk() {
        WTCore.connect(member("b"))
        val checkIdle = WTCore::class.java.getDeclaredMethod("checkIdle").apply { isAccessible = true }
        WTCore.setLastActivity(ServerClock.serverTimeMillis() - 170_000)
        checkIdle.invoke(WTCore)
        assertEquals(setOf("b"), WTCore.getConnections().keys)

        WTCore.setLastActivity(ServerClock.serverTimeMillis() - 181_000)
        checkIdle.invoke(WTCore)
        waitFor { WTCore.getConnections().isEmpty() }
        assertTrue(WTCore.getConnections().isEmpty())
        assertEquals(WTService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    /** The call screen as the member card starts it, calling "b", whose phone is played by this same app. */
    private fun callTheBabyMonitor(): Pair<org.robolectric.android.controller.ActivityController<NewCallActivity>, MutableList<Any?>> {
        member("b").apply { fcm = "tok-b"; radioOn = true }
        member("me")
        app.familyStatus = 0
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val pushes = BackgroundFixture.calls("androidPush")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10)) // a phone's clock runs well past boot
        val call = Robolectric.buildActivity(NewCallActivity::class.java, Intent(app, NewCallActivity::class.java)
            .putExtra("org.appspot.apprtc.ROOMID", app.roomId).putExtra("id", "b").putExtra("fcm", "tok-b")).setup()
        waitFor { pushes.isNotEmpty() }
        return call to pushes
    }

    /** The wake-up push data as it is sent to b's phone. */
    private fun deliver(push: Map<*, *>) = (push["data"] as Map<*, *>).let { wakeUp(it["t"], it["v"]) }

    private fun status(call: NewCallActivity) = call.findViewById<TextView>(R.id.call_status).text.toString()

    @Test
    fun babyMonitorCallPlaysWhatTheChildsPhoneHears_untilEnd() {
        UserData.babyMonitorEnabled = true
        val (call, pushes) = callTheBabyMonitor()
        val push = pushes.single() as Map<*, *>
        assertEquals(listOf("tok-b"), push["include_player_ids"])
        assertEquals(roomKey(), (push["data"] as Map<*, *>)["v"])

        deliver(push)
        waitFor { played().size >= 160 * 20 }
        assertTrue("${played().size} samples", played().size >= 160 * 20)
        val rms = sqrt(played().sumOf { it.toDouble() * it } / played().size)
        assertTrue("played level $rms", rms > 2000)
        assertEquals(app.getString(R.string.call_listening), status(call.get()))

        call.get().findViewById<View>(R.id.end_call).performClick()
        call.destroy()
        waitFor { WTCore.getConnections().isEmpty() }
        assertEquals(null, roomKey())
        val recorded = framesRecorded.get()
        Thread.sleep(100)
        assertEquals(recorded, framesRecorded.get())
    }

    @Test
    fun withTheBabyMonitorOffTheWakeUpIsNotAnswered() {
        UserData.babyMonitorEnabled = false
        val (call, pushes) = callTheBabyMonitor()
        deliver(pushes.single() as Map<*, *>)
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(WTCore.getConnections().isEmpty())
        assertEquals(0, framesRecorded.get())
        assertEquals(app.getString(R.string.call_connecting), status(call.get()))
    }
}
