package app.events

/**
 * Events of the invite flow.
 */
object InviteEvents {

    /**
     * A family found on the local Wi-Fi. code is the join code the inviter's device shows;
     * onAccept and onDecline answer the inviter over the open connection.
     */
    class ConnectionResult(
        val code: String,
        val inviterName: String,
        val inviterPhoto: String?,
        private val accept: () -> Unit,
        private val decline: () -> Unit
    ) {
        fun onAccept() = accept()
        fun onDecline() = decline()
    }
}
