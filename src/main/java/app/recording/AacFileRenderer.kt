/*
 * Encodes recorded PCM batches into an AAC file, writing an ADTS header before each frame. The
 * first batch starts the encoder with its rate and channel count. Every batch is then queued, and
 * whatever output is ready is drained straight to the file. stop() queues an end-of-stream buffer,
 * drains until the encoder reports the end, releases the codec and closes the file. Both entry
 * points are synchronized, and the stopped flag turns later batches and a second stop into no-ops.
 */
package app.recording

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Log
import org.webrtc.audio.JavaAudioDeviceModule
import java.io.FileOutputStream

/**
 * Writes the recorded 16-bit PCM samples to [path] as an AAC (ADTS) file. The encoder is set up
 * from the first samples' rate and channel count; stop() finishes the file.
 */
class AacFileRenderer(path: String) : JavaAudioDeviceModule.SamplesReadyCallback {

    /**
     * Opened on construction, so the file is created or emptied even if no samples ever arrive.
     */
    private val out = FileOutputStream(path)
    private var codec: MediaCodec? = null
    private val info = MediaCodec.BufferInfo()
    private var sampleRate = 0
    private var channels = 0
    private var presentationUs = 0L
    private var stopped = false

    @Synchronized
    override fun onWebRtcAudioRecordSamplesReady(samples: JavaAudioDeviceModule.AudioSamples) {
        if (stopped) return
        try {
            // Later batches reuse the encoder set up from the first batch's rate and channel
            // count.
            val encoder = codec ?: start(samples.sampleRate, samples.channelCount)
            queue(encoder, samples.data, false)
            drain(encoder)
        } catch (e: Exception) {
            Log.wtf("AacFileRenderer", e)
        }
    }

    @Synchronized
    fun stop() {
        if (stopped) return
        stopped = true
        try {
            codec?.let {
                queue(it, ByteArray(0), true)
                drain(it, true)
                it.stop()
                it.release()
            }
        } catch (e: Exception) {
            Log.wtf("AacFileRenderer", e)
        } finally {
            // The file is closed even when flushing the encoder throws.
            codec = null
            out.close()
        }
    }

    private fun start(rate: Int, channelCount: Int): MediaCodec {
        sampleRate = rate
        channels = channelCount
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channelCount).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 32000)
        }
        return MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).also {
            it.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            it.start()
            codec = it
        }
    }

    private fun queue(encoder: MediaCodec, data: ByteArray, end: Boolean) {
        val index = encoder.dequeueInputBuffer(TIMEOUT_US)
        // With no free input buffer within TIMEOUT_US, the batch is not queued and the timestamp
        // does not advance.
        if (index < 0) return
        encoder.getInputBuffer(index)!!.apply { clear(); put(data) }
        // For example, 960 bytes of 48000 Hz mono are 960 / 2 = 480 samples, and 480 * 1000000 /
        // 48000 advances the timestamp by 10000 us.
        encoder.queueInputBuffer(index, 0, data.size, presentationUs, if (end) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
        // 2 bytes per 16-bit sample and channel.
        presentationUs += data.size / (2 * channels) * 1_000_000L / sampleRate
    }

    private fun drain(encoder: MediaCodec, untilEnd: Boolean = false) {
        // At the end the encoder gets up to a second to hand out its last frames.
        var waits = 0
        while (true) {
            val index = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (untilEnd && ++waits < 100) continue else return
            }
            if (index < 0) continue
            // Codec-config output is not written, because each ADTS header carries the profile,
            // rate and channels itself.
            val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
            if (!isConfig && info.size > 0) {
                val frame = ByteArray(info.size)
                encoder.getOutputBuffer(index)!!.apply { position(info.offset); get(frame) }
                out.write(adtsHeader(frame.size + 7))
                out.write(frame)
            }
            encoder.releaseOutputBuffer(index, false)
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
        }
    }

    /** The 7-byte ADTS header of one AAC-LC frame of [length] bytes, header included. */
    private fun adtsHeader(length: Int): ByteArray {
        // This is the index into the ADTS rate table, so 48000 gives 3, and an unlisted rate falls
        // back to 4 (44100).
        val freqIndex = FREQUENCIES.indexOf(sampleRate).let { if (it < 0) 4 else it }
        val profile = 2 // AAC LC
        // The length fills 13 bits over bytes 3 to 5. For 207, byte 4 is (207 and 0x7FF) shr 3 =
        // 25 and byte 5 is (7 shl 5) + 0x1F = 255.
        return byteArrayOf(
            0xFF.toByte(),
            0xF1.toByte(),
            (((profile - 1) shl 6) + (freqIndex shl 2) + (channels shr 2)).toByte(),
            (((channels and 3) shl 6) + (length shr 11)).toByte(),
            ((length and 0x7FF) shr 3).toByte(),
            (((length and 7) shl 5) + 0x1F).toByte(),
            0xFC.toByte()
        )
    }

    companion object {
        private const val TIMEOUT_US = 10_000L
        private val FREQUENCIES = listOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
    }
}
