/*
 * Pairs two clients in the same process through shared companion maps keyed by a random session
 * id. The offering client creates the id, and the answering client reads it from the offer in
 * setRemoteDescription, then registers itself in answers in createAnswer. When the offering side
 * finally receives the answer, it looks up the answerer, points both clients at each other, fires
 * ICE connected on both and connects their data channels. Calls must follow initialize, setup,
 * then the offer and answer exchange, since link() needs both channels. close() unregisters the
 * session and tells a linked peer it is disconnected.
 */
package am

import android.content.Context
import android.util.Log
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import org.webrtc.StatsReport
import java.util.UUID

/**
 * One peer connection carrying a data channel (in the manner of AppRTC's PeerConnectionClient).
 * Over the WebRTC stand-in, the offer names a session; the answering client in this process that
 * answers it is linked to the offering one when the offerer sets the answer, and the two data
 * channels then pass bytes unchanged.
 */
class PeerConnectionClient {

    /**
     * Only whether this object is present matters here; setup() reads none of its fields.
     */
    class DataChannelParameters(
        val ordered: Boolean,
        val maxRetransmitTimeMs: Int,
        val maxRetransmits: Int,
        val protocol: String,
        val negotiated: Boolean,
        val id: Int
    )

    /**
     * Of all these values, this class reads only dataChannelParameters.
     */
    class PeerConnectionParams(
        val videoCallEnabled: Boolean,
        val loopback: Boolean,
        val tracing: Boolean,
        val videoWidth: Int,
        val videoHeight: Int,
        val videoFps: Int,
        val videoMaxBitrate: Int,
        val videoCodec: String,
        val videoCodecHwAcceleration: Boolean,
        val videoFlexfecEnabled: Boolean,
        val audioStartBitrate: Int,
        val audioCodec: String,
        val noAudioProcessing: Boolean,
        val aecDump: Boolean,
        val saveInputAudioToFile: Boolean,
        val useOpenSLES: Boolean,
        val disableBuiltInAEC: Boolean,
        val disableBuiltInAGC: Boolean,
        val disableBuiltInNS: Boolean,
        val disableWebRtcAGCAndHPF: Boolean,
        val dataChannelParameters: DataChannelParameters?
    )

    /**
     * This class calls onLocalDescription, onIceCandidate, onIceConnected, onIceDisconnected and
     * onPeerConnectionError; it never calls onIceCandidatesRemoved or onStatsReady.
     */
    interface PeerConnectionEvents {
        fun onLocalDescription(sdp: SessionDescription)

        fun onIceCandidate(candidate: IceCandidate)

        fun onIceCandidatesRemoved(candidates: Array<IceCandidate>)

        fun onIceConnected()

        fun onIceDisconnected()

        fun onPeerConnectionError(description: String)

        fun onStatsReady(reports: Array<StatsReport>?)
    }

    /** This side's end of the data channel, once setup has run. */
    var dataChannel: DataChannel? = null
        private set

    /** Called with every data channel of this connection. */
    var onDataChannel: ((DataChannel) -> Unit)? = null

    private var events: PeerConnectionEvents? = null
    private var params: PeerConnectionParams? = null
    private var session: String? = null
    /**
     * The linked peer. It is set on both clients in link() and cleared on both in close().
     */
    private var remote: PeerConnectionClient? = null
    /**
     * Collected and pruned only; nothing in this class reads the list.
     */
    private val remoteCandidates = ArrayList<IceCandidate>()
    private var micEnabled = true
    private var speakerEnabled = true
    /**
     * Makes a second close() a no-op.
     */
    private var closed = false

    /**
     * Must run before setup(), which reads params. The events object is the only way results and
     * errors reach the caller; context is not used.
     */
    fun initialize(context: Context, params: PeerConnectionParams, events: PeerConnectionEvents) {
        this.params = params
        this.events = events
    }

    /** Creates the connection and its data channel; the renderers are unused (no video). */
    fun setup(localRender: Any?, remoteRender: Any?, signaling: SignalingClient.SignalingParams) {
        // Without data channel parameters no channel is made, and a later link fails with "no data
        // channel".
        if (params?.dataChannelParameters == null) return
        val channel = DataChannel("ApprtcDemo data")
        dataChannel = channel
        // The callback is invoked synchronously here, so onDataChannel must be assigned before
        // setup().
        onDataChannel?.invoke(channel)
    }

    fun createOffer() {
        // UUID strings consist of hex digits and dashes, which is exactly what the SESSION pattern
        // accepts.
        val id = UUID.randomUUID().toString()
        session = id
        // Both maps are guarded by the same lock, the offers map.
        synchronized(offers) { offers[id] = this }
        sendLocal(SessionDescription(SessionDescription.Type.OFFER, sdpFor(id)))
    }

    fun createAnswer() {
        // session is set only by createOffer or setRemoteDescription, so an answer without a prior
        // offer reports an error and sends nothing.
        val id = session ?: return reportError("createAnswer without a remote offer")
        // Registering under the offer's id is what lets the offering client find this one when the
        // answer arrives.
        synchronized(offers) { answers[id] = this }
        sendLocal(SessionDescription(SessionDescription.Type.ANSWER, sdpFor(id)))
    }

    fun setRemoteDescription(sdp: SessionDescription) {
        // The id is taken from the a=session line. A description without one reports an error and
        // leaves session unchanged.
        val id = SESSION.find(sdp.description)?.groupValues?.get(1)
            ?: return reportError("setRemoteDescription: no session in the description")
        session = id
        // Only the side receiving an answer links, so the order is: the answerer sets the offer,
        // calls createAnswer, and then the offerer sets that answer.
        if (sdp.type == SessionDescription.Type.ANSWER) {
            val peer = synchronized(offers) { answers[id] } ?: return reportError("no answering peer for $id")
            link(peer)
        }
    }

    fun addIceCandidate(candidate: IceCandidate) {
        remoteCandidates += candidate
    }

    fun removeIceCandidates(candidates: Array<IceCandidate>) {
        // Candidates are compared by their sdp string, so every stored candidate matching one in
        // the array is removed.
        remoteCandidates.removeAll { c -> candidates.any { it.sdp == c.sdp } }
    }

    /**
     * This flag and the speaker flag are only stored.
     */
    fun setMicEnabled(enable: Boolean) {
        micEnabled = enable
    }

    fun setSpeakerEnabled(enable: Boolean) {
        speakerEnabled = enable
    }

    /** Closes the data channel; a linked peer sees ICE disconnect. */
    fun close() {
        if (closed) return
        closed = true
        session?.let { id ->
            synchronized(offers) {
                // Each entry is removed only if it still points to this client, so another client
                // registered under the same id is left in place.
                if (offers[id] === this) offers.remove(id)
                if (answers[id] === this) answers.remove(id)
            }
        }
        dataChannel?.close()
        // The peer reference is cleared on both sides before the peer's callback, so the peer's
        // handler sees no remaining link. This client's own events receive nothing.
        val peer = remote
        remote = null
        peer?.let {
            it.remote = null
            it.events?.onIceDisconnected()
        }
    }

    private fun link(peer: PeerConnectionClient) {
        // If either channel is missing, an error is reported and neither client's remote is set.
        val mine = dataChannel ?: return reportError("no data channel")
        val theirs = peer.dataChannel ?: return reportError("peer has no data channel")
        // Both remote references are set before any callback, so a handler may already call
        // close() on either side.
        remote = peer
        peer.remote = this
        // As in WebRTC, ICE connects first and the data channel opens over it.
        events?.onIceConnected()
        peer.events?.onIceConnected()
        DataChannel.connect(mine, theirs)
    }

    private fun sendLocal(sdp: SessionDescription) {
        events?.onLocalDescription(sdp)
        events?.onIceCandidate(IceCandidate("data", 0, "candidate:${session} 1 udp 2122260223 127.0.0.1 9 typ host"))
    }

    /**
     * With no events set, the error is only logged.
     */
    private fun reportError(description: String) {
        Log.e("PeerConnectionClient", description)
        events?.onPeerConnectionError(description)
    }

    companion object {
        private val SESSION = Regex("a=session:([0-9a-f-]+)")
        /**
         * Both registries are shared by every client in the process.
         */
        private val offers = HashMap<String, PeerConnectionClient>()
        private val answers = HashMap<String, PeerConnectionClient>()

        /**
         * A minimal SDP body with a data-channel media line and the a=session line that SESSION
         * reads, with CRLF line endings.
         */
        private fun sdpFor(id: String) =
            "v=0\r\no=- 0 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=session:$id\r\n"
    }
}
