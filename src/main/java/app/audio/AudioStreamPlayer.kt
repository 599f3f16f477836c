/*
 * Plays a stream of Opus-encoded 16 kHz mono chunks through an AudioTrack on a background thread,
 * after audio focus is requested and an optional cue sound has played. Callers queue chunks with
 * writeChunk. Playback starts once per instance, when ready is set false or when a chunk arrives
 * while ready is false. scheduleStop lets the thread drain the queue, and a one-second timer
 * forces the finish path if the thread has not run it. The finish path hands control to the
 * callback or the next queued player, then abandons focus.
 */
package app.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import android.os.Process
import android.util.Log
import app.geoloc.R
import app.support.getCurrentGlApp
import app.support.logWarning
import com.norleren.gl.backend.user.UserData
import com.score.rahasak.utils.OpusDecoder
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

class AudioStreamPlayer {

	private var started = false
	var onFinished: (() -> Unit)? = null
	/**
	 * Filled on the caller's thread and drained by PlaybackThread. Chunks queued before playback
	 * starts are kept and played later.
	 */
	private val chunks = ConcurrentLinkedQueue<ByteArray>()
	private val finished = AtomicBoolean(false)
	/**
	 * Set on the first focus grant, so later focus changes start nothing more for this instance.
	 */
	private var focusGained = false
	private var stopping = false
	private var thread: PlaybackThread? = null
	private var focusListener: AudioManager.OnAudioFocusChangeListener? = null
	private var focusRequest: Any? = null

	/**
	 * While true, writeChunk only buffers. Setting it false starts playback unless it has already
	 * started.
	 */
	var ready = true
	set(value) {
		field = value
		if (!value && !started) {
			started = true
			requestFocus {
				thread = PlaybackThread(this).apply { start() }
			}
		}
	}

	private class PlaybackThread(
		private val owner: AudioStreamPlayer
	) : Thread() {

		@SuppressLint("WrongConstant")
		override fun run() {
			Process.setThreadPriority(-1)

			// 320 samples at 16000 Hz is 20 ms of mono audio per decoded frame.
			val frame = ShortArray(320)
			// The recording minimum for the same rate and sample format serves as the track's
			// buffer size.
			val bufferMin =
			 AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
			val audioOutput = AudioTrack(
			 AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
			 bufferMin, AudioTrack.MODE_STREAM)
			audioOutput.setVolume(AudioTrack.getMaxVolume())
			val decoder = OpusDecoder().apply { init(16000, 1) }
			val enhancer = LoudnessEnhancer(audioOutput.audioSessionId)
			Log.wtf("LE", enhancer.setEnabled(true).toString())
			// The gain is in millibels, so 3000 adds 30 dB.
			enhancer.setTargetGain(3000)

			try {
				audioOutput.play()
				// When the queue is empty and stopping is unset, the loop polls again at once. It
				// ends on the timer's interrupt, on an empty queue after scheduleStop, or on an
				// exception.
				while (!interrupted()) {
					val chunk = owner.chunks.poll()
					if (chunk == null) {
						if (owner.stopping)
							break
					} else {
						// The returned count is the number of shorts written from frame.
						val bytesDecoded = decoder.decode(chunk, frame, 320)
						audioOutput.write(frame, 0, bytesDecoded)
					}
				}
			} catch (e: Exception) {
				Log.wtf("StreamPlayer", e)
			} finally {
				// Whichever of this thread and the timer in scheduleStop claims finished first runs
				// the finish path, so the next queued player is taken once.
				if (owner.finished.compareAndSet(false, true)) with(owner) { onFinished.playSound() }
				try {
					audioOutput.stop()
					audioOutput.release()
					decoder.close()
				} catch (e: Exception) {
					Log.wtf("StreamPlayer", e)
				}
			}
		}
	}

	/**
	 * The receiver callback, or the handover to the next player, runs after the cue completes when
	 * the cue setting is on, otherwise at once. Focus is abandoned right after it, by request on
	 * API 26+ and by listener below that.
	 */
	private fun (() -> Unit)?.playSound() {
		// without a callback, hand playback over to the next queued player
		val next = this ?: {
			WTCore.setActive(false)
			WTCore.playerQueue.poll()?.let { WTCore.play(it) }
		}
		val app = getCurrentGlApp()!!
		val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
		if (UserData.walkieTalkieSound) {
			val doneListener = MediaPlayer.OnCompletionListener {
				next()
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					focusRequest?.let { audioManager.abandonAudioFocusRequest(it as AudioFocusRequest) }
				} else {
					@Suppress("DEPRECATION")
					focusListener?.let { audioManager.abandonAudioFocus(it) }
				}
			}
			player.setOnCompletionListener(doneListener)
			try {
				player.start()
			} catch (e: Exception) {
				// If the cue cannot start, the completion path runs directly, so the handover and
				// focus release still happen.
				doneListener.onCompletion(player)
			}
		} else {
			next()
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				focusRequest?.let { audioManager.abandonAudioFocusRequest(it as AudioFocusRequest) }
			} else {
				@Suppress("DEPRECATION")
				focusListener?.let { audioManager.abandonAudioFocus(it) }
			}
		}
	}

	private fun requestFocus(onDone: (() -> Unit)?) {
		val app = getCurrentGlApp()!!
		val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
		val focusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
			Log.wtf("AudioFocus", focusChange.toString())
			if (focusChange != AudioManager.AUDIOFOCUS_GAIN && focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
				Log.wtf("Noise AudioFocus", focusChange.toString())
			// Only the first grant plays the cue and starts playback; later changes start nothing.
			if (focusGained) return@OnAudioFocusChangeListener
			focusGained = true
			if (UserData.walkieTalkieSound) {
				try {
					player.apply {
						setVolume(.3f, .3f)
						setOnCompletionListener {
							onDone?.invoke()
						}
						start()
					}
				} catch (e: Exception) {
					logWarning(e)
					onDone?.invoke()
				}
			} else {
				onDone?.invoke()
			}
		}
		focusListener = focusChangeListener
		// Both branches use the same listener, and the request object is kept for abandoning focus
		// later.
		val focusResult = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			@Suppress("DEPRECATION")
			audioManager.requestAudioFocus(focusChangeListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
		} else {
			val audioAttributes =
			 AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT)
			  .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
			val audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
			 .setAudioAttributes(audioAttributes).setAcceptsDelayedFocusGain(false)
			 .setOnAudioFocusChangeListener(focusChangeListener).build()
			focusRequest = audioFocusRequest
			@Suppress("DEPRECATION")
			audioManager.requestAudioFocus(audioFocusRequest)
		}
		// An immediate grant does not reach the listener, so it is called by hand. Delayed grants
		// are turned off, so a failed request leaves playback unstarted.
		if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			focusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
	}

	fun writeChunk(part: ByteArray) {
		chunks.add(part)
		if (ready)
			return
		// This duplicates the ready setter's start path for chunks that arrive after ready is
		// already false.
		if (!started) {
			started = true
			requestFocus {
				thread = PlaybackThread(this).apply { start() }
			}
		}
	}

	/**
	 * If the thread drains the queue first, the timer does nothing. If playback never started, the
	 * timer still runs the finish path.
	 */
	fun scheduleStop() {
		stopping = true
		Timer().schedule(object : TimerTask() {
			override fun run() {
				if (finished.compareAndSet(false, true)) {
					thread?.interrupt()
					onFinished.playSound()
				}
			}
		}, 1000)
	}

	companion object {

		/**
		 * One cue player is shared by every instance and created on first use.
		 */
		val player by lazy { getCurrentGlApp()!!.run { MediaPlayer.create(this, R.raw.shshshhh) } }

	}
}
