package am

import android.content.Context
import android.media.AudioManager

/** Routes call audio to a chosen output (in the manner of AppRTC's AppRTCAudioManager). */
class AudioManager2 private constructor(context: Context) {

    enum class AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    var selectedDevice = AudioDevice.NONE
        private set

    /** The speaker phone is switched on for SPEAKER_PHONE and off for every other device. */
    fun selectDevice(device: AudioDevice) {
        selectedDevice = device
        audioManager.isSpeakerphoneOn = device == AudioDevice.SPEAKER_PHONE
    }

    companion object {
        @JvmStatic
        fun create(context: Context) = AudioManager2(context)
    }
}
