package app.billing3

/** The outcome of CancelSubscriptionDialog's server call. */
interface CancelListener {
    fun onSuccess()

    fun onError()
}
