package app.billing3

import com.google.android.gms.tasks.OnSuccessListener

/**
 * Adapts a Kotlin function to the success listener interface.
 */
internal class SuccessListenerAdapter(
	private val function: (Any?) -> Unit
) : OnSuccessListener<Any?> {
	/**
	 * Hands the result, null included, straight to the wrapped function.
	 */
	override fun onSuccess(result: Any?) = function(result)
}
