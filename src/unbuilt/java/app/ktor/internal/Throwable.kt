package app.ktor.internal

import java.util.concurrent.CancellationException

/**
 * Used for unwrapping CancellationExceptions.
 */
internal fun Throwable.unwrapCancellation(): Throwable {
	var origin: Throwable? = this

	while (origin is CancellationException) {
		if (origin == origin.cause) { // a self-caused exception would loop forever
			return this
		}

		origin = origin.cause
	}

	// If every link is a cancellation, the chain ends in null and the original is returned.
	return origin ?: this
}
