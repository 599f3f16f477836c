package app.audio

import android.media.AudioManager
import android.os.Looper
import com.norleren.gl.KGL
import com.norleren.gl.backend.user.UserData
import com.score.rahasak.utils.OpusEncoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.CountDownLatch

/** Received streams: one plays at a time, the rest wait in arrival order. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayedAudioTrack::class])
class StreamQueueTest {
    private lateinit var app: KGL
    private val frame = ByteArray(200).let { out ->
        out.copyOf(OpusEncoder().apply { init(16000, 1, 2048) }.encode(ByteArray(320), 160, out))
    }

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as KGL
        UserData.walkieTalkieSound = false
        WTCore.playerQueue.clear()
        WTCore.setActive(false)
        // The speaker is busy with the first stream until a test lets it go.
        PlayedAudioTrack.gate = CountDownLatch(1)
    }

    @After
    fun tearDown() {
        PlayedAudioTrack.gate?.countDown()
        PlayedAudioTrack.gate = null
    }

    private fun playbackThreads() = Thread.getAllStackTraces().keys.count { it.isAlive && it.javaClass.simpleName == "PlaybackThread" }

    @Test
    fun whenAStreamEndsOnlyTheNextQueuedOneStarts() {
        val first = AudioStreamPlayer().apply { writeChunk(frame) }
        val second = AudioStreamPlayer()
        val third = AudioStreamPlayer()
        WTCore.play(first)
        WTCore.play(second)
        WTCore.play(third)
        assertEquals(listOf(second, third), WTCore.playerQueue.toList())

        // The first stream's speaker hangs, so its stop timer ends it after one second.
        first.scheduleStop()
        Thread.sleep(1600)
        assertFalse(second.ready)
        assertTrue(third.ready)
        assertEquals(listOf(third), WTCore.playerQueue.toList())
        second.scheduleStop()
    }

    @Test
    fun aFocusChangeDuringPlaybackStartsNoSecondPlayback() {
        val before = playbackThreads()
        val player = AudioStreamPlayer().apply { writeChunk(frame); writeChunk(frame) }
        WTCore.play(player)
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        Thread.sleep(300)
        assertEquals(before + 1, playbackThreads())
        player.scheduleStop()
    }

    @Test
    fun theCueSoundFollowsTheWalkieTalkieSoundSetting() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        UserData.walkieTalkieSound = true
        val before = playbackThreads()
        val player = AudioStreamPlayer()
        WTCore.play(player)
        assertTrue(AudioStreamPlayer.player.isPlaying)
        assertEquals(before, playbackThreads())
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
        assertEquals(before + 1, playbackThreads())
        player.scheduleStop()
    }
}
