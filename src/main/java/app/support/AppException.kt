/*
 * Defines a message-only exception with a companion logger.
 */
package app.support

import android.util.Log

class AppException(
    message: String
) : Exception(message) {
    companion object Logger {
        /**
         * Joins every argument with spaces, so a null appears as the text null, and logs it at WTF
         * level.
         */
        fun log(vararg objects: Any?) {
            Log.wtf("FirePig", objects.joinToString(" "))
        }
    }
}
