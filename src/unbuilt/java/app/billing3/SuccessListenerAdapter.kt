package app.billing3

import m6.h_2

/**
 * Adapts a Kotlin function to the success listener interface.
 */
internal class SuccessListenerAdapter(
	private val function: (Any?) -> Unit
) : h_2<Any?> {
	/**
	 * Hands the result, null included, straight to the wrapped function.
	 */
	override fun onSuccess(result: Any?) = function(result)
}
