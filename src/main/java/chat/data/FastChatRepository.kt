/*
 * Streams the current user's support chats from the "chat" app's realtime database as a Flow of
 * Result values. Each collection adds a value listener on the client and app node, reads the whole
 * node on every change, then filters and sorts it in memory. The listener is removed when the
 * collector stops.
 */
package chat.data

import android.util.Log
import app.chat.ChatConfig
import app.chat.Result
import com.garralix.support.entity.FastChat
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * The per-chat summaries ("FastChatRepository/<clientId>/<appId>/<chatId>") of the
 * current user's support chats, newest first.
 */
class FastChatRepository {
    /**
     * FirebaseApp.getInstance throws unless an app named "chat" was initialised before this
     * repository is built.
     */
    private val chatRef = FirebaseDatabase.getInstance(FirebaseApp.getInstance("chat"))
    private val session = ChatConfig.getInstance()

    /**
     * Emits Idle, then the user's chats on every change until the collector cancels. A non-null
     * [status] or [tag] keeps only the chats with that status or tag key; [limit] keeps the newest.
     */
    fun observeChats(status: String?, tag: String?, limit: Int?): Flow<Result<List<FastChat>>> = callbackFlow {
        trySend(Result.State.Idle)
        // clientId and appId are read when collection starts, so a later session change affects
        // only later collectors.
        val ref = chatRef.getReference("FastChatRepository/" + session.clientId + "/" + session.appId)
        val listener = object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                trySend(Result.Failure.ThrowableFailure(error.toException()))
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                try {
                    // Children that are not maps are dropped, and a chat belongs to the user when
                    // its userName equals userId. With limit 3 and five matching chats, the three
                    // latest by lastMessageTime are kept.
                    @Suppress("UNCHECKED_CAST")
                    val chats = snapshot.children
                        .mapNotNull { it.value as? Map<String, Any?> }
                        .filter { it["userName"] == session.userId }
                        .map { FastChat.fromMap(it) }
                        .filter { (status == null || it.status == status) && (tag == null || it.tagKey == tag) }
                        .sortedByDescending { it.lastMessageTime }
                    trySend(Result.Outcome.Data(if (limit != null) chats.take(limit) else chats))
                } catch (e: Exception) {
                    Log.d("FastChatRepository", "error is $e")
                    trySend(Result.Failure.ThrowableFailure(e))
                }
            }
        }
        ref.addValueEventListener(listener)
        awaitClose { ref.removeEventListener(listener) }
    }
}
