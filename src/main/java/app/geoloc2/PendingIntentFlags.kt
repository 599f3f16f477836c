package app.geoloc2

import android.app.PendingIntent
import android.os.Build

/** The mutability flag Android 12 requires on every PendingIntent, as far as the platform knows it. */
object PendingIntentFlags {

    /** Immutable (API 23+). */
    @JvmStatic
    fun flags(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0

    /** Mutable, for intents the system fills in (remote input replies); API 31+. */
    @JvmStatic
    fun mutableFlags(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
}
