package app.audio

import android.util.Log
import app.support.getCurrentGlApp
import app.geoloc2.ServerClock
import com.norleren.gl.Containers.Member
import com.norleren.gl.KGL
import com.norleren.gl.backend.user.UserData
import com.norleren.gl.walkietalkie.WTService
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.stopService
import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Holds one WTConnection per member id, shuts links down after 180 s idle, and serializes playback
 * of incoming streams.
 */
object WTCore
{
    private val connections = HashMap<String, WTConnection>();
    val playerQueue by lazy{ ConcurrentLinkedQueue<AudioStreamPlayer>();};
    private val recorder = WalkieTalkieRecorder();
    private var idleTimer = Timer();
    private var lastActivityMillis = 0L;
    private var active = false;
    private var tempFile:File?=null;
    // True from startRecording until the first non-null chunk is broadcast, so only that chunk
    // gets a "record" header.
    private var needsHeader = true;
    // The member whose baby-monitor call this phone answers: while set, only that link gets the
    // microphone, from a recorder of its own, and the link stays up until the caller leaves.
    private var babyMonitorCaller: String? = null;
    private val babyMonitor = WalkieTalkieRecorder();



    private fun checkIdle(){
        val timeDiff = ServerClock.serverTimeMillis() - lastActivityMillis;
        // Shutdown happens after 180 s (3 min) without activity or when no links remain. Otherwise
        // the check is re-armed.
        if((timeDiff > 180_000 && babyMonitorCaller == null) || connections.isEmpty()){
            // time to shut down the walkie-talkie connections
            Log.wtf("WTCore", "Connection shutdown");
            disconnectAll();
            val app = getCurrentGlApp();
            if(app!=null) {
                app.stopService<WTService>();
            }
        }
        else {
            // reset the idle timer
            idleTimer.cancel();
            // A cancelled java.util.Timer cannot schedule again, so a new one is created.
            idleTimer = Timer();
            idleTimer.schedule(object : TimerTask() {
                override fun run() {
                    checkIdle();
                }
            }, 180_000);
        }
    }

    private fun connectEligible(){
        val app = getCurrentGlApp()?:return;
        app.family
            .members
            .values
            .filter{member -> member.isAndroid() && member.isWtEnabled() && !UserData.ignoredWtMemberIds.contains(member.id!!)}
            .forEach{member -> connect(member)};
    }

    public fun connect(member: Member, room:String?=null){
        if(!member.isAndroid()){
            return;
        }
        // The existing link for a member is kept, and room applies only to a newly created one.
        if (connections[member.id] == null) {
            KGL.instanceRef?.get()?.let { instance ->
                val connection = WTConnection(member, instance);
                connection.room = room;
                connection.start();
                connections[member.id!!] = connection;
                // reset idle timer
                idleTimer.cancel();
                idleTimer = Timer();
                idleTimer.schedule(object:TimerTask(){
                    override fun run(){
                        checkIdle();
                    }
                }, 180_000);
            }
        }
    }

    public fun disconnectAll(){
        // The values are copied first because disconnect removes entries from this map during the
        // loop.
        doAsync{connections.values.toList().forEach{connection->connection.disconnect();}}
    }

    public fun hasIosMember():Boolean{
        return getCurrentGlApp()?.family?.members?.values?.any{member -> member.isIos() && member.isWtEnabled() && !UserData.ignoredWtMemberIds.contains(member.id!!)}?:false;
    }

    public fun isRecording(): Boolean {
        return recorder.isRecording
    }

    public fun isActive():Boolean{
        return active;
    }

    public fun getConnections(): HashMap<String, WTConnection> {
        return this.connections;
    }

    public fun setActive(value: Boolean) {
        active = value;
        KGL.activityRef?.get()?.let{baseMap->
            baseMap.refreshView();
        }
    }

    public fun setLastActivity(millis: Long){
        lastActivityMillis = millis;
    }

    public fun broadcast(bytes:ByteArray?){
        // A null arriving before any chunk is dropped, so an empty recording sends no "play". For
        // start, A, B, null the peer gets "record", A, B, "play".
        if(!needsHeader || bytes != null) {
            getConnections().values.filter { conn -> babyMonitorCaller?.equals(conn.member.id) ?: (conn.member.isWtEnabled() && !UserData.ignoredWtMemberIds.contains(conn.member.id!!)) }
                .forEach { connection ->
                    connection.queueMessage(bytes, needsHeader, bytes == null);
                }
            needsHeader = false;
        }
    }

    /** Answers a baby-monitor call: joins the caller's [room] and sends the microphone's sound there. */
    fun answerBabyMonitor(caller: Member, room: String) {
        babyMonitorCaller = caller.id;
        connect(caller, room);
        needsHeader = true;
        babyMonitor.startRecording(toIos = false);
    }

    /** A link has closed; the baby monitor's microphone stops with its caller's link. */
    fun linkClosed(id: String?) {
        if (id != null && id == babyMonitorCaller) {
            babyMonitorCaller = null;
            babyMonitor.stopRecording();
        }
    }

    public fun startRecording() {
        lastActivityMillis = ServerClock.serverTimeMillis();
        if(recorder.isRecording){
            Log.e("WTCore", "Recorder is already active! WTF?");
        }
        KGL.instanceRef?.get()?.let{ instance ->
            tempFile = File.createTempFile("wt_${ServerClock.serverTimeMillis()}", ".mp4", instance.cacheDir );
            // Links are started before recording so the first chunks queue in their outgoing
            // buffers.
            this.connectEligible();
            needsHeader = true;
            recorder.startRecording();
        }
    }

    public fun stopRecording() {
        recorder.stopRecording()
        lastActivityMillis = ServerClock.serverTimeMillis();
    }

    fun play(player: AudioStreamPlayer){
        // Playback starts only when idle and not recording; otherwise the player waits and starts
        // when the current one finishes.
        if(!this.isRecording() && !this.active) {// not recording
            setActive(true);
            player.ready = false;
            player.onFinished = {
                setActive(false);
                // check the queue
                val next = playerQueue.poll();
                if(next != null){
                    play(next);
                }
            }
        }
        else{
            playerQueue.add(player);
        }
    }
}
