package app.audio

import am.AudioManager2
import am.PeerConnectionClient
import am.SignalingClient
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import app.family.sync.PushNotification2
import app.support.getKglFromContext
import app.geoloc2.ServerClock
import com.norleren.gl.Containers.Member
import com.norleren.gl.walkietalkie.WTService
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import org.webrtc.StatsReport
import rtc.signal.FirebaseSignaling
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.stopService
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * One walkie-talkie link to a single member over a WebRTC data channel. Audio chunks travel as
 * binary messages; the "record" and "play" control words and JSON objects travel as text.
 */
open class WTConnection(val member:Member, private val ctx:Context, room:String? = null) : SignalingClient.SignalingListener,
    PeerConnectionClient.PeerConnectionEvents, DataChannel.Observer {

    companion object {
        /** The handler start() sets, so that a later start hands on to the one before it. */
        private var logging: Thread.UncaughtExceptionHandler? = null
    }

    private lateinit var roomId: String;
    private var connected = false;
    private var signaling: FirebaseSignaling? = null;
    private var rtc = PeerConnectionClient()
    private var callParams: SignalingClient.SignalingParams? = null;
    private val audioRouter by lazy { AudioManager2.create(ctx)}
    var room:String? = null;
    /** The type of the push that wakes the member's phone to join this link's room. */
    var wakeType = 1111;
    private var dataChannel:DataChannel? =null;
    private var player:AudioStreamPlayer?=null;
    private var isOffer = false;
    private var started = false;
    private var lastPushMillis = 0L;
    /**
     * Buffers wait here until the channel is open and ICE is connected, then go out in insertion
     * order.
     */
    private val outgoing = ConcurrentLinkedQueue<DataChannel.Buffer>();
    private var iceConnected = false;

    init{
        this.room = room;
    }

    /**
     * The data channel is requested as ordered, which the "record", chunks, "play" sequence relies
     * on.
     */
    private fun buildRtcConfig(): PeerConnectionClient.PeerConnectionParams {
        return PeerConnectionClient.PeerConnectionParams(
            false,
            false,
            false,
            0,
            0,
            0,
            0,
            "VP8",
            true,
            false,
            0,
            "",
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            PeerConnectionClient.DataChannelParameters(
                true,
                3000,
                -1,
                "SCTP",
                false,
                -1
            )
        );
    }

    private fun createJoinRequest():SignalingClient.ConnectionParams{
        return SignalingClient.ConnectionParams(room, roomId, false);
    }

    /**
     * Both the observed channel and rtc's channel must exist, because flushOutgoing sends through
     * rtc.dataChannel.
     */
    private fun isChannelOpen():Boolean{
        if(dataChannel?.state()== DataChannel.State.OPEN){
            return rtc.dataChannel!= null;
        }
        return false;
    }

    // -----Implementation of DataChannel.Observer--------------------------------------------------

    override fun onMessage(buff: DataChannel.Buffer) {
        // Any inbound message counts as activity, which keeps WTCore's 180 s idle shutdown from
        // firing.
        WTCore.setLastActivity( ServerClock.serverTimeMillis());
        val data = buff.data;
        // The whole buffer is copied from capacity, and get advances its position.
        val size = data.capacity();
        val bytes = ByteArray(size);
        data.get(bytes);
        if(buff.binary){
            Log.wtf("WTConnection", "Received binary ${size}");
            player?.writeChunk(bytes);
        }
        else {
            val message = String(bytes);
            Log.wtf("WTConnection", "Received \"$message\" over data channel");
            if(message.first() == '{'){

                try {
                    val json = JSONObject(message);
                    // An object without "type" is a push payload built from "id", "t" and "v". A
                    // missing field throws and is only logged below.
                    if (!json.has("type")
                    ) {
                        PushNotification2(
                            json.getString("id"),
                            json.getInt("t"),
                            json.getString("v")
                        ).performAction(ctx);
                    }
                    else{
                        if(json.getString("type") == "location"){
                            member.update(json);
                        }
                        else{
                            Log.wtf("Unknown object type", json.getString("type"));
                        }
                    }
                }
                catch(e: Exception){
                    Log.wtf("WTConnection", e);
                }


            }
            else {
                // Text not starting with '{' is a control word. "record" starts a new stream and
                // "play" ends it.
                val parts = message.split(' ');
                if (parts[0] == "record") {
                    player = AudioStreamPlayer();
                    // WTCore plays the player at once or queues it behind the current one.
                    WTCore.play(player!!);
                }
                else if (parts[0] == "play") {
                    player?.scheduleStop();
                    // The reference is dropped, so binary chunks arriving before the next "record"
                    // are discarded.
                    player = null;
                }
            }
        }
    }

    /**
     * A null or final chunk enqueues the "play" end marker. needsHeader puts "record" ahead of the
     * first chunk so the receiver creates its player before audio arrives.
     */
    fun queueMessage(chunk:ByteArray?, needsHeader:Boolean, isEnd:Boolean){
        if(isEnd || chunk==null) {
            outgoing.add(DataChannel.Buffer(ByteBuffer.wrap("play".toByteArray()), false));
        }
        else{
            if(needsHeader){
                outgoing.add(DataChannel.Buffer(ByteBuffer.wrap("record".toByteArray()), false));
            }
            outgoing.add(DataChannel.Buffer(ByteBuffer.wrap(chunk), true));
        }
        // The queued messages go out now if possible; otherwise they are retried on the next
        // channel state change or queueMessage.
        flushOutgoing();
    }

    override fun onStateChange() {
        if(isChannelOpen()) {
            flushOutgoing();
        }
    }

    override fun onBufferedAmountChange(previousAmount: Long) {
    }

    // One flush at a time: the recording thread and the channel's state change both flush.
    @Synchronized private fun flushOutgoing(){
        if(isChannelOpen() && iceConnected) {
            var buffer = outgoing.peek();
            val channel = rtc.dataChannel?:return;
            // When send returns false, the buffer stays at the head and is retried on a later
            // flush. Removing only after success keeps the order.
            while(buffer!=null && channel.send(buffer)){
                outgoing.remove();
                buffer = outgoing.peek();
            }
            return;
        }
        if(iceConnected){
            Log.e("WTConnection", "Data channel is not ready yet");
        }
        else if(started){
            sendPushNotification();
        }
    }

    fun sendPushNotification(){
        // Only the offering side pushes, at most once per 5 s of monotonic time. Flushes at 0 s, 3
        // s and 6 s push at 0 s and 6 s.
        if(isOffer &&(SystemClock.elapsedRealtime() - lastPushMillis)>5_000) {
            lastPushMillis= SystemClock.elapsedRealtime();
            signaling?.let{sig->
                sig.getRoomKey()?.let{key->
                    val push = PushNotification2(wakeType, key);
                    // Only Android members receive the push, but the key is logged either way.
                    if(member.isAndroid()){
                        push.send(member.id);
                    }
                    Log.wtf("WTConnection", "Sending push ${key}");
                }
            };
        }
    }

    private fun applyParams(params: SignalingClient.SignalingParams) {
        callParams = params;
        rtc.setup(null, null, params);
        // The offerer creates the offer. The answerer must set the remote SDP before createAnswer,
        // and adds any candidates received with the params.
        if (params.isOffer) {
            isOffer = true;
            logError("Creating OFFER...");
            rtc.createOffer();
        } else {
            params.sdp?.let { sdp ->
                rtc.setRemoteDescription(sdp);
                logError("Creating ANSWER...");
                rtc.createAnswer();
            }
            params.candidates?.forEach { candidate ->
                rtc.addIceCandidate(candidate)
            }
        }
    }


    // ----Implementation of SignalingListener---------------------------------------------------//
    override fun onConnectionParams(params: SignalingClient.SignalingParams) {
        isOffer = params.isOffer;
        ctx.runOnUiThread{
            applyParams(params);
            sendPushNotification();
            // started is set only after the params are applied, so flushes before this never
            // trigger a push.
            started = true;
        };
    }

    override fun onRemoteDescription(sdp: SessionDescription) {
        ctx.runOnUiThread{
            rtc.setRemoteDescription(sdp);
            // Only the answering side answers. The offerer just stores the peer's answer.
            if(callParams?.isOffer == false){
                logError("Creating ANSWER...");
                // Create answer. Answer SDP will be sent to offering client in
                // PeerConnectionEvents.onLocalDescription event.
                rtc.createAnswer();
            }
        }
    }

    override fun onRemoteIceCandidate(candidate: IceCandidate) {
        rtc.addIceCandidate(candidate);
    }

    override fun onLocalIceCandidatesRemoved(candidates: Array<IceCandidate>) {
        rtc.removeIceCandidates(candidates);
    }

    override fun onSignalingClosed() {
    }

    override fun onSignalingError(description: String?) {
        Log.e("WTConnection", "PeerConnection error: $description" );
    }


    // ----Implementation of PeerConnectionEvents-------------------------------------------------//

    override fun onIceConnected() {
        Log.wtf("WTConnection", "ICE CONNECTED");
        iceConnected = true;
        ctx.runOnUiThread{checkConnected()};
    }

    override fun onIceDisconnected() {
        Log.wtf("WTConnection", "ICE DISCONNECTED");
        // Losing ICE tears down the whole connection and drops it from WTCore, so a fresh connect
        // is needed to talk again.
        iceConnected = false;
        ctx.runOnUiThread {
            logError("ICE disconnected")
            disconnect();
        }
    }

    override fun onPeerConnectionError(description: String) {
        Log.e("WTConnection", description);
        disconnect();
    }

    override fun onLocalDescription(sdp: SessionDescription) {
        val params = callParams;
        // The offerer sends its description as an offer; every other case sends it as an answer.
        if( params!=null && params.isOffer) {
            signaling?.sendOffer(sdp);
        }
        else{
            signaling?.sendAnswer(sdp);
        }
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        signaling?.sendIceCandidate(candidate);
        Log.e("WTConnection", "Received ice candidate");
    }

    override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {
        signaling?.removeCandidates(candidates);
    }

    override fun onStatsReady(reports: Array<StatsReport>?) {
    }

    /**
     * Leaves the room, ends a stream being played and removes this link from WTCore's registry.
     * When it was the last one on API 26 and up, WTService is stopped.
     */
    public fun disconnect(){
        rtc.close();
        signaling?.disconnect();
        player?.scheduleStop();
        player = null;
        iceConnected = false;
        WTCore.getConnections().remove(member.id);
        WTCore.linkClosed(member.id);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && WTCore.getConnections().isEmpty()){
            ctx.stopService<WTService>();
        }
    }

    fun start() {
        // log uncaught exceptions of every thread, then hand them on to the handler set before
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        if (previous !== logging) Thread.setDefaultUncaughtExceptionHandler(Thread.UncaughtExceptionHandler(fun(
            thread: Thread,
            e: Throwable
        ){
            Log.wtf("WTConnection", e);
            e.printStackTrace();
            previous?.uncaughtException(thread, e);
        }).also { logging = it });
        Log.e("WTConnection", "onStartCommand");
        // If we are already connected, just return here
        if(iceConnected){
            return;
        }
        // we need to disconnect if we are in a different room
        roomId = ctx.getKglFromContext().roomId;
        var hasExistingSession:Boolean = false;
        // there is an existing signaling client
        signaling?.let{ sig ->
            if(sig.getRoomKey() == room){
                hasExistingSession = true;
            }
            else {
                // we need to disconnect from this room
                Log.e("WTConnection", "Disconnect from room");
                sig.disconnect();
                signaling = null;
                hasExistingSession = false;
            }
        }

        // Each start uses a fresh client. The observer is registered on every channel rtc reports,
        // so state changes and messages reach this object.
        rtc = PeerConnectionClient()

        rtc.onDataChannel = { channel ->
            dataChannel = channel;
            channel.registerObserver(this);
        };

        // configure peer connection client
        rtc.initialize(
            ctx,
            buildRtcConfig(),
            this
        );

        ctx.runOnUiThread{audioRouter.selectDevice(AudioManager2.AudioDevice.SPEAKER_PHONE)}
        // Audio travels as data-channel chunks, so the peer connection's mic and speaker stay off.
        rtc.setMicEnabled(false);
        rtc.setSpeakerEnabled(false);

        if(signaling==null) {
            signaling = FirebaseSignaling(this, room!=null);
        }
        if(!hasExistingSession){
            // A reused session is already joined, so only a new signaling client joins the room.
            signaling!!.connect(createJoinRequest());
        }
    }

    // ----Logging methods-------------------------------------------------//

    private fun logError(message: String) {
        Log.e("WTConnection", message);
    }

    // ----Status methods-------------------------------------------------//

    private fun checkConnected(){
        if(connected){
            Log.w("WTConnection", "Call is connected in closed or error state");
        }
    }
}
