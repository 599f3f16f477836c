/*
 * Singleton event logger whose log file in external storage is resolved by a provider object only
 * on first access of logFile, while logEvent returns without writing anything.
 */
package app.geoloc2

import android.os.Environment
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat

object GeoLogger {
    private val logFile: File by lazy(LogFileProvider)
    private val dateFormat: DateFormat = SimpleDateFormat.getDateTimeInstance()

    fun logEvent(event: String) {
        // Intentionally does nothing.
    }


    private object LogFileProvider: ()-> File {
        override fun invoke(): File {
            return File(Environment.getExternalStorageDirectory(), "geoloc_logs.txt")
        }
    }


}
