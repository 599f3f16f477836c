/*
 * Logs a throwable at WTF level, or a database error after converting it to an exception.
 */
package app.support

import android.util.Log
import com.google.firebase.database.DatabaseError

fun DatabaseError.logTaskError(
    tag: String = "FirePig"
) = toException().logThrowable(tag)

fun Throwable.logThrowable(
    tag: String = "FirePig"
) {
    Log.wtf(tag, this)
}
