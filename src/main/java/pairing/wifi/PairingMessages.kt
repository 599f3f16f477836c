package pairing.wifi

import android.net.nsd.NsdManager

/**
 * Messages of the inviter's side of Wi-Fi pairing (WifiBroadcast).
 */
object PairingMessages {

    /**
     * A join request read from a joining device: its user name, id and device name. close answers
     * with the given client id and closes the session; noClose only closes it.
     */
    data class JoinRequest(
        val name: String,
        val id: String,
        val deviceName: String,
        val close: (clientId: String) -> Unit,
        val noClose: () -> Unit
    )

    /**
     * Registering the pairing service failed with this NsdManager code.
     */
    class RegistrationError(val code: Int) : Exception(
        when (code) {
            NsdManager.FAILURE_INTERNAL_ERROR -> "FAILURE_INTERNAL_ERROR"
            NsdManager.FAILURE_ALREADY_ACTIVE -> "FAILURE_ALREADY_ACTIVE"
            NsdManager.FAILURE_MAX_LIMIT -> "FAILURE_MAX_LIMIT"
            else -> "registration failed: $code"
        }
    )
}
