package app.billing3

/** Hears the outcome of a purchase handled by PurchasesManager. */
interface PurchasesListener {
    fun onSuccess()

    /** [code] is a BillingClient.BillingResponseCode. */
    fun onError(code: Int)
}
