package app.support

import android.os.Handler
import android.os.Looper

/** Posts work to the main thread. */
object AppExecutors {
    val mainThread: Handler by lazy { Handler(Looper.getMainLooper()) }
}

fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
