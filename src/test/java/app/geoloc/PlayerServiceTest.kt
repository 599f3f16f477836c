/*
 * Starts PlayerService with a file URI and checks, on the main looper's simulated clock, that the
 * service plays the file under a foreground notification and leaves the foreground when playback
 * ends. The shadow player reports a 2000 ms track with a 100 ms preparation delay. After 1000 ms
 * it is therefore playing, and after 2500 ms in all it has finished.
 */
package app.geoloc

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerServiceTest {
    @Test
    fun anAudioMessagePlaysUnderANotificationThatGoesWhenItEnds() {
        var player: MediaPlayer? = null
        // The service creates its own player, and this listener captures it so its shadow can be
        // inspected.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 100) }
        val intent = Intent().setData(Uri.parse("file:///data/message.mp3"))
        val service = Robolectric.buildService(PlayerService::class.java, intent).create().startCommand(0, 1).get()
        val shadow = shadowOf(service)
        assertEquals("Walkie-Talkie message is playing",
            shadow.lastForegroundNotification.extras.getCharSequence("android.text").toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(DataSource.toDataSource("file:///data/message.mp3"), shadowOf(player).dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)
        assertFalse(shadow.isForegroundStopped)
        // 1000 + 1500 = 2500 ms, which passes the 2000 ms duration, so completion has fired and
        // the foreground is expected to be stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertTrue(shadow.isForegroundStopped)
    }
}
