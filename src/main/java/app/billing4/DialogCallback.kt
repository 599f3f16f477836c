package app.billing4

/** The answer given in AcceptInviteSheet. */
interface DialogCallback {
    fun onAccept()

    fun onDecline()
}
