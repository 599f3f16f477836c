/*
 * Holds a subscription's type, price, currency, next billing time, and its existence, activity and
 * renewal flags, all with defaults.
 */
package app.billing3

data class SubInfo(
	val type: String = "default",
	val price: String = "3.55",
	val nextBillingTime: Long = 1741069113L, // Unix time
	val currency: String =  "USD",
	val isExist: Boolean = false,
	val isActive: Boolean = false,
	val isRenewNext:Boolean = true
)
