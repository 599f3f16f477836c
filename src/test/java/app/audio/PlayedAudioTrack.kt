package app.audio

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import java.util.concurrent.CountDownLatch

/** The speaker of a test: keeps the 16-bit samples written, and can hold each write until [gate] opens. */
@Implements(AudioTrack::class)
class PlayedAudioTrack : ShadowAudioTrack() {

    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int {
        try {
            gate?.await()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            return 0
        }
        synchronized(samples) { for (i in 0 until sizeInShorts) samples += audioData[offsetInShorts + i] }
        return sizeInShorts
    }

    companion object {
        val samples = ArrayList<Short>()

        @Volatile
        var gate: CountDownLatch? = null
    }
}
