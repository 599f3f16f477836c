package app.ktor.internal

import app.attributes.ConcurrencyCheck

/**
 * Creates an empty list; a concurrent one where [ConcurrencyCheck.isSupported].
 */
public fun <V> sharedList(): MutableList<V> = if (ConcurrencyCheck.isSupported) {
	// The check runs on every call, and the ArrayList fallback does no locking.
	io.ktor.util.collections.b_2()
} else ArrayList()

/**
 * Creates an empty map; a concurrent one where [ConcurrencyCheck.isSupported].
 */
public fun <K, V> sharedMap(): MutableMap<K, V> = if (ConcurrencyCheck.isSupported) {
	// The fallback map keeps insertion order and does no locking.
	io.ktor.util.collections.c_2()
} else LinkedHashMap()
