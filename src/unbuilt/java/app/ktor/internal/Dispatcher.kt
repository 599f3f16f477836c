package app.ktor.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.e1_2

public fun noop() {}

/**
 * Creates a [CoroutineDispatcher] with a pool of [threadCount] threads
 * that is shut down when it is closed.
 */
public fun e1_2.createDispatcher(threadCount: Int, dispatcherName: String): CoroutineDispatcher {
	// Each call makes a new thread pool, and the caller must close it to release the threads.
	return BoundedDispatcher(threadCount, dispatcherName)
}
