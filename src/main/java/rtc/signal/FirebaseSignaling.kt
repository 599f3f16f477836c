package rtc.signal

import am.SignalingClient
import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/**
 * Signalling through the Realtime Database: a room is the node "rtc/<key>" holding "offer",
 * "answer", "offerCandidates" and "answerCandidates". The side that opens the room offers; the
 * side that joins a given room ([joinExisting]) answers once the offer is there.
 */
class FirebaseSignaling(
    private val listener: SignalingClient.SignalingListener,
    private val joinExisting: Boolean
) : SignalingClient {

    private val rooms: DatabaseReference = FirebaseDatabase.getInstance().getReference("rtc")
    private var room: DatabaseReference? = null
    private var roomKey: String? = null
    private val isOffer get() = !joinExisting
    private val attached = ArrayList<Pair<DatabaseReference, ValueEventListener>>()
    private val seenCandidates = HashSet<String>()

    override fun getRoomKey(): String? = roomKey

    override fun connect(params: SignalingClient.ConnectionParams) {
        val key = if (joinExisting) params.roomUrl else rooms.push().key
        if (key == null) {
            listener.onSignalingError("No room to join")
            return
        }
        roomKey = key
        val ref = rooms.child(key)
        room = ref
        if (isOffer) {
            ref.child("owner").setValue(params.roomId)
            listener.onConnectionParams(SignalingClient.SignalingParams(isOffer = true))
            watch(ref.child("answer")) { snapshot ->
                readDescription(snapshot, SessionDescription.Type.ANSWER)?.let { listener.onRemoteDescription(it) }
            }
            watchCandidates(ref.child("answerCandidates"))
        } else {
            var joined = false
            watch(ref.child("offer")) { snapshot ->
                val offer = readDescription(snapshot, SessionDescription.Type.OFFER)
                if (offer != null && !joined) {
                    joined = true
                    listener.onConnectionParams(SignalingClient.SignalingParams(isOffer = false, sdp = offer))
                    watchCandidates(ref.child("offerCandidates"))
                }
            }
        }
    }

    override fun sendOffer(sdp: SessionDescription) {
        room?.child("offer")?.setValue(mapOf("type" to "offer", "sdp" to sdp.description))
    }

    override fun sendAnswer(sdp: SessionDescription) {
        room?.child("answer")?.setValue(mapOf("type" to "answer", "sdp" to sdp.description))
    }

    override fun sendIceCandidate(candidate: IceCandidate) {
        room?.child(ownCandidates())?.push()?.setValue(
            mapOf("sdpMid" to candidate.sdpMid, "sdpMLineIndex" to candidate.sdpMLineIndex, "sdp" to candidate.sdp)
        )
    }

    override fun removeCandidates(candidates: Array<IceCandidate>) {
        val ref = room?.child(ownCandidates()) ?: return
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                snapshot.children
                    .filter { child -> candidates.any { it.sdp == child.child("sdp").value } }
                    .forEach { it.ref.removeValue() }
            }

            override fun onCancelled(error: DatabaseError) {
            }
        })
    }

    /** Detaches the listeners; the offering side also removes its room. */
    override fun disconnect() {
        attached.forEach { (ref, valueListener) -> ref.removeEventListener(valueListener) }
        attached.clear()
        if (isOffer) room?.removeValue()
        room = null
        listener.onSignalingClosed()
    }

    private fun ownCandidates() = if (isOffer) "offerCandidates" else "answerCandidates"

    private fun watchCandidates(ref: DatabaseReference) {
        watch(ref) { snapshot ->
            snapshot.children.forEach { child ->
                val key = child.key ?: return@forEach
                if (!seenCandidates.add(key)) return@forEach
                val sdp = child.child("sdp").value as? String ?: return@forEach
                val mid = child.child("sdpMid").value as? String
                val index = (child.child("sdpMLineIndex").value as? Number)?.toInt() ?: 0
                listener.onRemoteIceCandidate(IceCandidate(mid, index, sdp))
            }
        }
    }

    private fun watch(ref: DatabaseReference, onData: (DataSnapshot) -> Unit) {
        val valueListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) onData(snapshot)
            }

            override fun onCancelled(error: DatabaseError) {
                Log.e("FirebaseSignaling", error.message)
                listener.onSignalingError(error.message)
            }
        }
        attached += ref to valueListener
        ref.addValueEventListener(valueListener)
    }

    private fun readDescription(snapshot: DataSnapshot, type: SessionDescription.Type): SessionDescription? {
        val sdp = snapshot.child("sdp").value as? String ?: return null
        return SessionDescription(type, sdp)
    }
}
