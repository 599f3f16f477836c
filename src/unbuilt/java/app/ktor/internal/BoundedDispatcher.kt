/*
 * Builds a coroutine dispatcher over an executor with threadCount threads. Dispatch decisions and
 * work are forwarded to that dispatcher, and close shuts the executor down.
 */
package app.ktor.internal

import java.io.Closeable
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

internal class BoundedDispatcher(threadCount: Int, dispatcherName: String) : CoroutineDispatcher(), Closeable {
	private val executor = kotlinx.coroutines.scheduling.d_2(threadCount, threadCount, dispatcherName)
	private val dispatcher = executor.Y(threadCount)

	@Volatile
	private var _closed = 0

	override fun isDispatchNeeded(context: CoroutineContext): Boolean = dispatcher.isDispatchNeeded(context)

	override fun dispatch(context: CoroutineContext, block: Runnable) {
		dispatcher.dispatch(context, block)
	}

	override fun close() {
		// The compare-and-set from 0 to 1 lets only the first close, even among concurrent
		// callers, close the executor.
		if (CLOSED_UPDATER.compareAndSet(this, 0, 1)) {
			executor.close()
		}
	}

	companion object {
		private val CLOSED_UPDATER = AtomicIntegerFieldUpdater.newUpdater(
			BoundedDispatcher::class.java, "_closed"
		)
	}
}
