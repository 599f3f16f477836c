package app.support

import android.util.Log
import database.DbError

/**
 * Converts the error to an exception so the log carries its stack trace. The tag defaults to
 * "FirePig".
 */
fun DbError.logTaskError(
    tag: String = "FirePig"
) = toException().logThrowable(tag)

fun Throwable.logThrowable(
    tag: String = "FirePig"
) {
    Log.wtf(tag, this)
}
