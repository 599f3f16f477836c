package pairing.wifi

import app.events.InviteEvents

/**
 * The joining side of Wi-Fi pairing, for the join screen.
 */
object WifiInfoSource {

    /**
     * Waits for a family on the local Wi-Fi and returns it as an invite, or null when none could be
     * read, also when discovery or resolve fails. The inviter sends its shown join code as the
     * circle name.
     */
    suspend fun awaitConnection(): InviteEvents.ConnectionResult? {
        val event = try { WifiPairing.listenForCircleOnWifi() } catch (e: WifiPairing.Error) { null } ?: return null
        return InviteEvents.ConnectionResult(
            code = event.circleName,
            inviterName = event.inviterName,
            inviterPhoto = event.inviterPhoto,
            accept = event.accept,
            decline = event.reject
        )
    }
}
