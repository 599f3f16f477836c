package app.mvi

import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelIterator

/** Channel that hands every sent or offered element to [log] before passing it on to [origin]. */
class LoggingChannel<E>(
    private val origin: Channel<E>,
    private val log: (E) -> Unit
) : Channel<E> {

    override val isEmpty: Boolean
        get() = origin.isEmpty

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

    /**
     * The element is logged before the send can suspend, so it is logged even if the channel is
     * closed or the send is cancelled.
     */
    override suspend fun send(element: E) {
        log(element)
        origin.send(element)
    }

    override fun cancel(cause: CancellationException?) {
        origin.cancel(cause)
    }

    override fun offer(element: E): Boolean {
        // Logged even when offer returns false and the element is dropped.
        log(element)
        return origin.offer(element)
    }
}
