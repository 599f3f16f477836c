/*
 * Streams the topics for the current client and app from the "chat" app's realtime database as a
 * Flow of Result values. It emits Idle first, then the full sorted list on every change, and keeps
 * its listener only while a collector is active.
 */
package chat.data

import app.chat.ChatConfig
import app.chat.Result
import chat.domain.SessionRepository
import com.garralix.support.entity.MultiTag
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** The chat topics ("MultiTagRepository/<clientId>/<appId>/<key>"), by priority. */
class MultiTagRepository : SessionRepository {
    private val chatRef = FirebaseDatabase.getInstance(FirebaseApp.getInstance("chat"))
    private val session = ChatConfig.getInstance()

    override fun multiTags(): Flow<Result<List<MultiTag>>> = callbackFlow {
        trySend(Result.State.Idle)
        val ref = chatRef.getReference("MultiTagRepository/" + session.clientId + "/" + session.appId)
        val listener = object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                trySend(Result.Failure.ThrowableFailure(error.toException()))
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                try {
                    // Null children are dropped, and topics with no priority sort last: priorities
                    // 2, null and 1 come out as 1, 2, null.
                    val tags = snapshot.children.mapNotNull { it.getValue(MultiTag::class.java) }
                        .sortedBy { it.priority ?: Int.MAX_VALUE }
                    trySend(Result.Outcome.Data(tags))
                } catch (e: Exception) {
                    // A single child that fails to convert turns the whole update into one
                    // Failure, so no partial list is sent.
                    trySend(Result.Failure.ThrowableFailure(e))
                }
            }
        }
        ref.addValueEventListener(listener)
        awaitClose { ref.removeEventListener(listener) }
    }
}
