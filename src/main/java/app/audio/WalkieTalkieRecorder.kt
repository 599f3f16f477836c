/*
 * Captures microphone audio on a background thread, encodes each 10 ms frame with Opus and hands
 * it to WTCore.broadcast, optionally copying the raw PCM into an AAC file. startRecording spawns
 * the thread and, when an iOS member exists, creates the file writer; stopRecording ends the
 * thread, plays one queued stream, closes the writer and converts the AAC file to MP3 with FFmpeg.
 * After conversion the MP3 is uploaded to Firebase Storage and its download URL is pushed through
 * OneSignal to iOS members. The fileWriter lives in the companion, so every instance and the
 * recording thread share it.
 */
package app.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.os.Process
import android.util.Log

import app.recording.AacFileRenderer

import app.support.getCurrentGlApp

import com.arthenica.mobileffmpeg.FFmpeg
import com.google.firebase.storage.FirebaseStorage
import com.norleren.gl.backend.user.UserData
import com.onesignal.OneSignal
import com.score.rahasak.utils.OpusEncoder

import java.io.File

import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.audio.JavaAudioDeviceModule

class WalkieTalkieRecorder {

    @Volatile
    private var recording = false
    private var recordThread: RecordingThread? = null

    private var filePath: String? = null

    val isRecording: Boolean get() = recording

    companion object {
        /**
         * The recording thread checks this on every frame and skips the file when it is null.
         */
        private var fileWriter: AacFileRenderer? = null
    }

    /** With [toIos] false the recording is not sent on to iOS members as an audio message. */
    fun startRecording(toIos: Boolean = true) {
        recording = true
        // Interrupting an earlier thread makes its loop stop after the current frame and release
        // its recorder.
        recordThread?.interrupt()
        recordThread = RecordingThread().apply { start() }
        // When no file is created, filePath stays null and stopRecording skips the conversion and
        // upload.
        if (toIos && WTCore.hasIosMember()) {
            createAudioFile()
        }
    }

    fun stopRecording() {
        recording = false
        recordThread?.interrupt()
        recordThread = null

        val activeStream = WTCore.playerQueue.poll()
        if (activeStream != null) {
            WTCore.play(activeStream)
        }

        // The writer is stopped and cleared before the asynchronous conversion below reads its
        // file.
        fileWriter?.stop()
        fileWriter = null

        // The recorded AAC file is converted to MP3 and then uploaded
        filePath?.let { path ->
            Log.wtf("AFS", path)
            // The replacement is case-sensitive, so "cache/123.aac" becomes "cache/123.mp3".
            val mp3File = path.replace(".aac", ".mp3", false)
            FFmpeg.executeAsync("-i $path $mp3File") { executionId, returnCode ->
                Log.wtf("FFM", "$executionId $returnCode")
                uploadMp3(mp3File)
            }
        }
        // Clearing the path keeps a later stop without a new file from converting and uploading
        // this one again.
        filePath = null
    }

    private class RecordingThread : Thread() {
        override fun run() {
            // On Android a lower value means a higher priority, so -1 ranks slightly above the
            // default of 0.
            Process.setThreadPriority(-1)

            val sr = 16000
            val minBufferSize = AudioRecord.getMinBufferSize(sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val recorder = AudioRecord(
                MediaRecorder.AudioSource.CAMCORDER,
                sr,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize
            )

            val channel = 1
            val bytesPerFrame = 2
            val sampleRate = 16000
            // Each frame is 10 ms: 10 * (16000 / 1000) = 160 samples, which at 2 bytes each fills
            // a 320-byte audioSamples buffer.
            val samplesPerFrame = 10 * (sampleRate / 1000)

            val encoder = OpusEncoder().apply {
                init(16000, 1, 2048)
                setComplexity(10)
                setBitrate(-1)
            }

            val audioSamples = ByteArray(samplesPerFrame * 2)
            val encodedData = ByteArray(1024)

            recorder.startRecording()

            try {
                while (!interrupted()) {
                    var count = audioSamples.size
                    var offset = 0
                    // A read may return fewer bytes than asked for, so the loop repeats until the
                    // whole frame is filled. A negative result is an error code and is thrown,
                    // which runs the finally block.
                    while (count > 0) {
                        val read = recorder.read(audioSamples, offset, count)
                        if (read < 0) {
                            throw RuntimeException("recorder.read() returned error $read")
                        }
                        count -= read
                        offset += read
                    }
                    // The writer gets its own copy because audioSamples is overwritten by the next
                    // frame.
                    fileWriter?.onWebRtcAudioRecordSamplesReady(
                        JavaAudioDeviceModule.AudioSamples(
                            bytesPerFrame,
                            channel,
                            sampleRate,
                            audioSamples.copyOf(audioSamples.size)
                        )
                    )
                    // The encoder takes a sample count, not a byte count, and returns how many
                    // bytes it wrote. copyOf trims encodedData to that length.
                    val encodedAudioBytes = encoder.encode(audioSamples, samplesPerFrame, encodedData)
                    val encodedBytes = encodedData.copyOf(encodedAudioBytes)
                    WTCore.broadcast(encodedBytes)
                }
            } finally {
                encoder.close()
                // On interrupt or a read error, the encoder is closed and a null broadcast follows
                // the last frame. Only then is the recorder stopped and released.
                WTCore.broadcast(null)
                recorder.stop()
                recorder.release()
            }
        }
    }

    private fun createAudioFile() {
        val app = getCurrentGlApp()!!
        // The file is named by the current time in milliseconds, and the path is kept for
        // stopRecording.
        val file = File(app.cacheDir, "${System.currentTimeMillis()}.aac")
        filePath = file.path
        fileWriter = AacFileRenderer(file.path)
    }

    private fun uploadMp3(filePath: String){
        val kgl = getCurrentGlApp()?: return
        // Each upload is stored under the family key, then the user id, then the bare file name.
        val ref = FirebaseStorage.getInstance("gs://audio-bucket.example")
            .reference
            .child(kgl.family.key)
            .child(kgl.userId)
            .child(filePath.substringAfterLast('/'))

        val file = File(filePath)
        val uri = Uri.fromFile(file)
        val uploadTask = ref.putFile(uri)
        // Once uploaded, the download URL is pushed to the recipients
        uploadTask.addOnSuccessListener {
            ref.downloadUrl.addOnSuccessListener {
                sendPushNotification(it.toString())
            }
        }
    }

    private fun sendPushNotification(url: String) {
        val kgl = getCurrentGlApp() ?: return
        // Push ids of iOS members with walkie-talkie enabled that are not in the ignored set
        val pushIds = kgl.family.members.values
            .filter { it.isIos() && it.isWtEnabled() && !UserData.ignoredWtMemberIds.contains(it.id!!) }
            .mapNotNull { it.pushId }
            .toTypedArray()
        val data = JSONObject().apply {
            put("id", getCurrentGlApp()!!.user.id)
            put("v", url)
            put("t", -6)
        }
        val body = JSONObject().apply {
            put("ios_sound", "nil")
            put("mutable_content", true)
            put("contents", JSONObject().put("en", "Audio message received"))
            put("collapse_id", "walkie_talkie")
            put("isIos", true)
            put("data", data)
            put("priority", 10)
            put("include_player_ids", JSONArray(pushIds))
            put("ttl", 60)
        }
        OneSignal.postNotification(body, SendCallback())
    }

    /**
     * Both outcomes of the post are ignored.
     */
    class SendCallback : OneSignal.PostNotificationResponseHandler {
        override fun onSuccess(response: JSONObject?) = Unit
        override fun onFailure(response: JSONObject?) = Unit
    }
}
