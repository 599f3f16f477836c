/*
 * Bridges callback and coroutine styles: launchBlock starts a coroutine in a new scope built from
 * a context, and sendAndAwait suspends until Pushable's send callback hands back its Boolean.
 */
package app.geoloc2

import com.norleren.gl.backend.notifications.Pushable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

inline fun CoroutineContext.launchBlock(noinline block: suspend CoroutineScope.() -> Unit): Job {
    return CoroutineScope(this).launch(block = block)
}

suspend fun Pushable.sendAndAwait(message: String): Boolean{
    return suspendCoroutine {  continuation ->
        send(message, continuation::resume)
    }
}
