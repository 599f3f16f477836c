package app.billing3

/** The paid plan a cancellation is about. */
enum class PaymentType {
    PREMIUM,
    MONITOR
}
