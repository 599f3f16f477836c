/*
 * Carries one monitor purchase's price, currency, billing time, remaining minutes and status
 * flags, with a default for every field.
 */
package app.billing3

data class BabyMonitorInfo(val price: String = "0", val nextBillingTime: Long = 1741069113L, val currency: String = "USD", val minutesLeft:Int = 0, val isExist: Boolean = false, val isUnlimited: Boolean = false, val isRenewNext: Boolean = true)
