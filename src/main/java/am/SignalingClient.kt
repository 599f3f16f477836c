package am

import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/**
 * A signalling channel between two peers of a room (in the manner of AppRTC's AppRTCClient): it
 * joins the room, tells the listener which side offers, and carries descriptions and ICE
 * candidates both ways.
 */
interface SignalingClient {

    /** Which room to join: [roomUrl] is the key of an existing room, or null to open one. */
    data class ConnectionParams(val roomUrl: String?, val roomId: String, val loopback: Boolean)

    /**
     * The outcome of joining: [isOffer] when this side creates the offer; the answering side gets
     * the offer in [sdp] and any candidates already sent in [candidates].
     */
    data class SignalingParams(
        val isOffer: Boolean,
        val sdp: SessionDescription? = null,
        val candidates: List<IceCandidate>? = null
    )

    interface SignalingListener {
        fun onConnectionParams(params: SignalingParams)

        fun onRemoteDescription(sdp: SessionDescription)

        fun onRemoteIceCandidate(candidate: IceCandidate)

        fun onLocalIceCandidatesRemoved(candidates: Array<IceCandidate>)

        fun onSignalingClosed()

        fun onSignalingError(description: String?)
    }

    fun connect(params: ConnectionParams)

    fun sendOffer(sdp: SessionDescription)

    fun sendAnswer(sdp: SessionDescription)

    fun sendIceCandidate(candidate: IceCandidate)

    fun removeCandidates(candidates: Array<IceCandidate>)

    fun disconnect()

    /** The key of the joined room, null before connect. */
    fun getRoomKey(): String?
}
