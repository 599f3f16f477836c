/*
 * Decorates a channel so outgoing elements are logged while every other operation is forwarded to
 * origin unchanged. Only send, trySend and offer call log, each before delegating, so the log also
 * sees elements that are later dropped, rejected or stuck in a suspended send. Receiving,
 * iteration, closing and cancelling bypass log.
 */
package app.mvi

import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelIterator
import kotlinx.coroutines.channels.ChannelResult

/** Channel that hands every sent or offered element to [log] before passing it on to [origin]. */
class LoggingChannel<E>(
    private val origin: Channel<E>,
    private val log: (E) -> Unit
) : Channel<E> {

    override val isEmpty: Boolean
        get() = origin.isEmpty

    override val isClosedForSend: Boolean get() = origin.isClosedForSend
    override val isClosedForReceive: Boolean get() = origin.isClosedForReceive
    override val onSend get() = origin.onSend
    override val onReceive get() = origin.onReceive
    override val onReceiveCatching get() = origin.onReceiveCatching
    override suspend fun receiveCatching() = origin.receiveCatching()
    override fun tryReceive() = origin.tryReceive()

    /** Logged like [send], even when the element is dropped. */
    override fun trySend(element: E): ChannelResult<Unit> {
        log(element)
        return origin.trySend(element)
    }

    override fun close(cause: Throwable?): Boolean {
        return origin.close(cause)
    }

    override fun invokeOnClose(handler: (Throwable?) -> Unit) {
        origin.invokeOnClose(handler)
    }

    override suspend fun receive(): E {
        return origin.receive()
    }

    override fun iterator(): ChannelIterator<E> {
        return origin.iterator()
    }

    override suspend fun send(element: E) {
        // Logged before the possibly suspending send, so a send that is later cancelled or fails
        // still leaves a log entry.
        log(element)
        origin.send(element)
    }

    override fun cancel(cause: CancellationException?) {
        origin.cancel(cause)
    }

    @Deprecated("Binary compatibility only", level = DeprecationLevel.HIDDEN)
    override fun cancel(cause: Throwable?): Boolean {
        // A cause that is not a CancellationException becomes null, so origin is cancelled without
        // a cause.
        origin.cancel(cause as? CancellationException)
        return true
    }

    override fun offer(element: E): Boolean {
        log(element)
        // Maps the trySend result to a Boolean, so a full or closed channel yields false instead
        // of suspending.
        return origin.trySend(element).isSuccess
    }
}
