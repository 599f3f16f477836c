/*
 * Reads and writes support chats in the Realtime Database of the FirebaseApp named "chat", and
 * uploads attachments to that app's Storage. Each write goes through updateChildren on the root
 * reference, so all paths in one map are applied together. Sending validates the text and
 * attachments first, uploads the files one after another, then writes the message together with
 * the read flags and the summary fields. Creating a chat writes the chat and its summary first,
 * and only after that write succeeds does it run the send path for the first message. Reads are
 * callbackFlows that keep a value listener attached until the collector cancels.
 */
package chat.data

import android.net.Uri
import android.util.Log
import app.chat.ChatConfig
import app.chat.Platform
import app.chat.Result
import chat.domain.ChatRepository
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.FirebaseStorage
import com.garralix.support.entity.Agent
import com.garralix.support.entity.Chat
import com.garralix.support.entity.ChatStatus
import com.garralix.support.entity.FastChat
import com.garralix.support.entity.FireChat
import com.garralix.support.entity.Message
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Repository over the "chat" Realtime Database app. Every path is built as "<root>/" + clientId
 * + "/" + appId + "/<id>". ChatRepository holds the full chat with its messages,
 * FastChatRepository a per-chat summary, and TeamRepository the agents.
 */
class SingleChatImpl : ChatRepository {
    /**
     * Database of the FirebaseApp named "chat"; FirebaseApp.getInstance throws when no app of that
     * name is initialized, so constructing this class fails in that case.
     */
    private val chatRef = FirebaseDatabase.getInstance(FirebaseApp.getInstance("chat"))
    /**
     * Every path below is built from session.clientId and session.appId at the time of each call.
     */
    private val session = ChatConfig.getInstance()


    /**
     * Writes the rating to both the full chat and its summary, and puts it as text into the rated
     * message; for example, review 4 stores 4 twice and "4" as the message body.
     */
    override fun updateReviewState(
        review: Int, chatId: String?, messageId: String
    ) {
        // A null chatId makes no write and reports nothing.
        if (chatId == null) return
        val updates = hashMapOf<String, Any?>(
            "ChatRepository/" + session.clientId + "/" + session.appId +
                    "/$chatId/review" to review,
            "FastChatRepository/" + session.clientId + "/" + session.appId +
                    "/$chatId/review" to review,
            "ChatRepository/" + session.clientId + "/" + session.appId +
                    "/$chatId/messages/$messageId/message" to review.toString()
        )
        // The listeners only log, so callers get no result from this write.
        chatRef.reference.updateChildren(updates).addOnCompleteListener {
            Log.d("SingleChatImpl", "success support rate")
        }.addOnFailureListener {
            Log.d("SingleChatImpl", "support rate failed ${it}")
        }
    }


    override suspend fun sendMessage(
        message: Message,
        list: List<Uri>?,
        skipNotify: Boolean,
        onSuccess: () -> Unit
    ): Flow<Result<String?>> {
        // The flow never closes itself: each path ends in awaitClose, so the collector owns
        // cancellation, and on success it sees Idle followed by Outcome.None.
        return callbackFlow {
            Log.d("SingleChatImpl", "send message start")
            trySend(Result.State.Idle)
            // Whitespace-only text counts as empty, so "   " with no attachments fails here.
            if (message.message?.trim().isNullOrEmpty() && (list == null || list.isEmpty())) {
                trySend(Result.Failure.ThrowableFailure(Exception("Empty message")))
                return@callbackFlow awaitClose { Log.d("SingleChatImpl", "sendMessage await close") }
            }
            // The trimmed length is compared with session.maxMessageLength. A length equal to the limit
            // passes.
            if ((message.message?.trim()?.length ?: 0) > session.maxMessageLength) {
                trySend(Result.Failure.ThrowableFailure(Exception("Too long message")))
                return@callbackFlow awaitClose { Log.d("SingleChatImpl", "sendMessage await close") }
            }

            // The number of attachments is capped by session.maxAttachments. Going over it also
            // reports "Too long message".
            if (list != null && list.isNotEmpty() && list.size > session.maxAttachments) {
                trySend(Result.Failure.ThrowableFailure(Exception("Too long message")))
                return@callbackFlow awaitClose { Log.d("SingleChatImpl", "sendMessage await close") }
            }
            // push() creates a unique child key on the client without a network round trip; that
            // key becomes the message id and the map key of the write below.
            val ref = chatRef.getReference(
                "ChatRepository/" + session.clientId + "/" +
                        session.appId + "/" + message.chatId + "/messages"
            ).push()
            val serverKey = ref.key
            val paths = mutableListOf<String>()
            // Uploads run one at a time, and each suspends until its URL arrives or it fails. This
            // keeps paths in the same order as list; a failed upload fails the send.
            list?.forEach { img ->
                suspendCancellableCoroutine<Unit> { continuation ->
                    uploadImage(
                        img,
                        session.clientId!!,
                        session.appId!!,
                        message.chatId!!,
                    ) {
                        // A failed upload delivers null and adds nothing, yet the coroutine still
                        // resumes, so the loop continues with the next file.
                        if (it != null) paths.add(it)
                        continuation.resume(Unit)
                    }
                }
            }
            // One missing URL fails the whole send; for example, with 3 files where 1 fails, paths
            // holds 2 entries and 2 < 3, so nothing is written to the database.
            if (paths.size < (list?.size ?: 0)) {
                trySend(Result.Failure.ThrowableFailure(Exception("Failed to upload image")))
                return@callbackFlow awaitClose { Log.d("SingleChatImpl", "sendMessage await close") }
            }
            // The stored text is trimmed and the sender is always session.userId, whatever sender
            // the caller's message held; the time comes from the device clock.
            val storedMessage = Message(
                serverKey,
                message.chatId,
                message.message?.trim(),
                session.userId,
                message.metadata,
                System.currentTimeMillis(),
                false,
                false,
                list?.isNotEmpty(),
                paths,
                type = message.type
            )
            // One multi-path update stores the message, marks the chat unread for the agent and
            // read for the user, and refreshes the summary, so readers never see the message
            // without the flags. The summary's lastMessage keeps the untrimmed text, and its
            // lastMessageTime is filled in by the server.
            val updates = hashMapOf(
                "ChatRepository/" + session.clientId + "/" + session.appId +
                        "/${message.chatId}/messages/$serverKey" to with(Message) { storedMessage.toMap() },
                "ChatRepository/" + session.clientId + "/" + session.appId +
                        "/" + message.chatId + "/isReadByAgent" to false,
                "ChatRepository/" + session.clientId + "/" + session.appId +
                        "/" + message.chatId + "/isReadByUser" to true,
                "FastChatRepository/" + session.clientId + "/" + session.appId +
                        "/" + message.chatId + "/isLastByUser" to true,
                "FastChatRepository/" + session.clientId + "/" + session.appId +
                        "/" + message.chatId + "/isReadByAgent" to false,
                "FastChatRepository/" + session.clientId + "/" + session.appId +
                        "/${message.chatId}/lastMessage" to message.message,
                "FastChatRepository/" + session.clientId + "/" + session.appId +
                        "/" + message.chatId + "/lastMessageTime" to ServerValue.TIMESTAMP,
                "FastChatRepository/" + session.clientId + "/" + session.appId +
                        "/" + message.chatId + "/type" to storedMessage.type,
                "FastChatRepository/" + session.clientId + "/" + session.appId +
                        "/" + message.chatId + "/field2" to session.properties["isPrem"].toString()
            )
            // The complete listener handles both outcomes, and the failure listener runs as well
            // on failure, so a failed write can emit two Failure values.
            chatRef.reference.updateChildren(updates).addOnCompleteListener {
                if (it.isSuccessful) {
                    Log.d("SingleChatImpl", "message sended success")
                    trySend(Result.Outcome.None)
                    onSuccess.invoke()
                    // The agent is notified only after the write succeeds, and only after
                    // onSuccess has run.
                    if (!skipNotify) sendNotification(storedMessage)
                } else {
                    Log.d("SingleChatImpl", "message sended failed")
                    trySend(Result.Failure.ThrowableFailure(Exception("Failed to send message unknown error")))
                }
            }.addOnFailureListener {
                Log.d("SingleChatImpl", "sending error $it")
                trySend(Result.Failure.ThrowableFailure(it))
            }
            awaitClose {
                Log.d("SingleChatImpl", "sendMessage await close")
            }
        }
    }

    /**
     * Streams the chat: every change at the chat path emits a new Data value until the collector
     * cancels.
     */
    override fun loadChat(chatId: String?): Flow<Result<Chat>> {
        return callbackFlow {
            trySend(Result.State.Idle)
            // A null id emits Outcome.None right after Idle and attaches no listener.
            if (chatId == null) {
                trySend(Result.Outcome.None)
                return@callbackFlow awaitClose { Log.d("SingleChatImpl", "loadChatById null await close") }
            }
            val ref = chatRef.getReference(
                "ChatRepository/" + session.clientId + "/" + session.appId +
                        "/$chatId"
            )
            val chatListener =
                object : ValueEventListener {
                    override fun onCancelled(error: DatabaseError) {
                        Log.d("SingleChatImpl", "chat canceled " + error.message)
                        // Cancellation, for example from denied database access, is reported as a
                        // Failure, but the flow stays open.
                        trySendBlocking(Result.Failure.ThrowableFailure(error.toException()))
                    }

                    override fun onDataChange(snapshot: DataSnapshot) {
                        // A deleted or absent chat gives a null value, which is sent as a Failure
                        // rather than thrown.
                        if (snapshot.value == null) {
                            trySend(Result.Failure.ThrowableFailure(Exception("Чат не найден")))
                            return
                        }
                        try {
                            // The snapshot is read as FireChat and then converted; a mapping error
                            // or a null result goes to the catch block as a Failure.
                            val chat = with(FireChat) { snapshot.getValue(FireChat::class.java)!!.toChat() }
                            trySend(Result.Outcome.Data(chat))
                        } catch (e: Exception) {
                            trySend(Result.Failure.ThrowableFailure(e))
                            Log.d("SingleChatImpl", "error is $e")
                        }
                    }
                }
            ref.addValueEventListener(chatListener)
            awaitClose {
                Log.d("SingleChatImpl", "await close")
                // Removing the listener here is what stops updates after cancellation; without it,
                // later changes would keep arriving at a closed channel.
                ref.removeEventListener(chatListener)
            }
        }
    }

    /**
     * Unlike loadChat, no Idle is emitted first, and a null id gives a Failure instead of
     * Outcome.None.
     */
    override fun loadAgent(agentId: String?): Flow<Result<Agent>> {
        return callbackFlow {
            if (agentId == null) {
                trySend(Result.Failure.ThrowableFailure(Exception("Агент не найден")))
                return@callbackFlow awaitClose { }
            }
            val ref = chatRef.getReference(
                "TeamRepository/" + session.clientId + "/" + session.appId +
                        "/" + agentId
            )
            val agentListener =
                object : ValueEventListener {
                    override fun onCancelled(error: DatabaseError) {
                        Log.d("SingleChatImpl", "loadAgent  canceled " + error.message)
                        trySendBlocking(Result.Failure.ThrowableFailure(error.toException()))
                    }

                    override fun onDataChange(snapshot: DataSnapshot) {
                        if (snapshot.value == null) {
                            trySend(Result.Failure.ThrowableFailure(Exception("Агент не найден")))
                            return
                        }
                        try {
                            // Agent is read directly from the snapshot, with no intermediate
                            // mapping type.
                            val agent = snapshot.getValue(Agent::class.java)!!
                            trySend(Result.Outcome.Data(agent))
                        } catch (e: Exception) {
                            trySend(Result.Failure.ThrowableFailure(e))
                            Log.d("SingleChatImpl", "error is $e")
                        }
                    }
                }
            ref.addValueEventListener(agentListener)
            awaitClose {
                Log.d("SingleChatImpl", "load agent await close ${this@callbackFlow}")
                ref.removeEventListener(agentListener)
            }
        }
    }

    /**
     * Sets isReadByUser on both the chat and its summary in one update; no result is observed, and
     * a null id does nothing.
     */
    override fun markReadByUser(chatId: String?) {
        if (chatId == null) return
        chatRef.reference
            .updateChildren(
                hashMapOf<String, Any?>(
                    "ChatRepository/" + session.clientId + "/" + session.appId +
                            "/$chatId/isReadByUser" to true,
                    "FastChatRepository/" + session.clientId + "/" + session.appId +
                            "/$chatId/isReadByUser" to true
                )
            )
    }


    /**
     * Runs the same three checks as sendMessage, then creates the chat and sends its first message
     * through sendMessage, so the checks run twice on that path.
     */
    override fun createChat(
        tag: Pair<String, String>,
        metadata: HashMap<String, Any>,
        message: Message,
        list: List<Uri>?,
        onSuccess: () -> Unit
    ): Flow<Result<String?>> = callbackFlow {
        trySend(Result.State.Idle)
        if (message.message?.trim().isNullOrEmpty() && (list == null || list.isEmpty())) {
            trySend(Result.Failure.ThrowableFailure(Exception("Empty message")))
            return@callbackFlow awaitClose { Log.d("SingleChatImpl", "sendMessage await close") }
        }
        if ((message.message?.trim()?.length ?: 0) > session.maxMessageLength) {
            trySend(Result.Failure.ThrowableFailure(Exception("Too long message")))
            return@callbackFlow awaitClose { Log.d("SingleChatImpl", "sendMessage await close") }
        }

        if (list != null && list.isNotEmpty() && list.size > session.maxAttachments) {
            trySend(Result.Failure.ThrowableFailure(Exception("Too long message")))
            return@callbackFlow awaitClose { Log.d("SingleChatImpl", "sendMessage await close") }
        }
        Log.d(
            "SingleChatImpl",
            "chateus userid " + session.userId + " appid " + session.appId + " clientId " +
                    session.clientId + " max message " + session.maxMessageLength + " chateus " + session
        )
        // The chat key comes from push() on the app's chat root, and a null key ends the flow with
        // a Failure.
        val chatKey = chatRef.getReference(
            "ChatRepository/" + session.clientId + "/" + session.appId + "/"
        ).push().key
            ?: run {
                trySend(Result.Failure.ThrowableFailure(Exception("Failed to create server key")))
                return@callbackFlow awaitClose {}
            }
        // The key is generated before this check, but nothing is written when userId or appId is
        // missing.
        if (session.userId == null || session.appId == null) {
            trySend(Result.Failure.ThrowableFailure(Exception("Auth error")))
            return@callbackFlow awaitClose {}
        }
        val messageKey = chatRef.getReference(
            "ChatRepository/" + session.clientId + "/" + session.appId +
                    "/" + chatKey + "/messages"
        ).push().key
            ?: run {
                trySend(Result.Failure.ThrowableFailure(Exception("Failed to create server key")))
                return@callbackFlow awaitClose {}
            }
        val firstMessage = Message(
            messageKey,
            chatKey,
            message.message,
            session.userId,
            message.metadata,
            System.currentTimeMillis(),
            false,
            false,
            message.images?.isNotEmpty(),
            message.images,
            type = message.type
        )
        // New chats always start with the UNREVIEWED status, which is stored in both records.
        val status = with(ChatStatus) { ChatStatus.UNREVIEWED.toKey() }
        val chat = Chat(
            chatKey,
            emptyList(),
            session.userId,
            true,
            false,
            true,
            tag.first,
            0,
            status,
            0L,
            emptyList(),
            false,
            metadata,
            session.pushToken ?: "error",
            emptyList(),
            false
        )
        // A missing text or push token is stored as "error". Missing metadata keys become the
        // string "null", because toString on a null value gives "null".
        val fastChat = FastChat(
            chatKey,
            session.userId!!,
            0L,
            message.message ?: "error",
            false,
            true,
            true,
            0,
            status,
            tag.first,
            tag.second,
            "justText",
            session.pushToken ?: "error",
            false,
            metadata["isNew"].toString(),
            metadata["isPrem"].toString(),
            Platform.ANDROID.toString()
        )
        // Each record is written whole at its key, so the chat and its summary are created
        // together or not at all.
        val updates = hashMapOf<String, Any?>(
            "ChatRepository/" + session.clientId + "/" + session.appId +
                    "/" + chat.id to with(Chat) { chat.toMap() },
            "FastChatRepository/" + session.clientId + "/" + session.appId +
                    "/" + chat.id to with(FastChat) { fastChat.toMap() }
        )
        // The chat key is emitted only if this write succeeds.
        chatRef.reference.updateChildren(updates).addOnCompleteListener {
            if (it.isSuccessful) {
                // Once the chat exists, its first message is sent into it.
                CoroutineScope(Dispatchers.IO).launch {
                    // The chat key reaches the collector only from this callback, so only after
                    // the first message is stored; a failed first message reaches it as it is.
                    sendMessage(firstMessage, list, false) {
                        trySend(Result.Outcome.Data(chatKey))
                        onSuccess()
                    }.collect { if (it is Result.Failure) trySend(it) }
                }
            } else {
                // Failure here reaches the collector as a Failure, and the failure listener below
                // adds a second Failure carrying the cause.
                trySend(Result.Failure.ThrowableFailure(Exception("Failed to create chat unknown error")))
            }
        }.addOnFailureListener {
            trySend(Result.Failure.ThrowableFailure(it))
        }
        awaitClose {
            Log.d("SingleChatImpl", "createChat await close")
        }
    }


    /**
     * Calls the "notifyAgent" HTTPS callable. Text equal to "" is sent as "attachment", and a null
     * text is sent as null; the result of the call is ignored.
     */
    private fun sendNotification(message: Message) {
        val callable = FirebaseFunctions.getInstance(FirebaseApp.getInstance("chat"))
            .getHttpsCallable("notifyAgent")
        callable.call(
            hashMapOf(
                "message" to if (message.message != "") message.message else "attachment",
                "appName" to "SampleApp",
                "address" to "pushId",
                "package" to "com.example.sampleapp",
                "topic" to "sampleapp",
                "chatId" to message.chatId
            )
        ).addOnSuccessListener { }
    }

    // Uploads the image to storage and passes its download URL to onUploaded, or null when it fails.
    private fun uploadImage(
        uri: Uri,
        clientId: String,
        appId: String,
        chatId: String,
        onUploaded: (String?) -> Unit
    ) {
        // The try block only catches errors thrown while the upload starts, such as a missing
        // "chat" app; errors that come later arrive through the failure listeners.
        try {
            val storageRef = FirebaseStorage.getInstance(FirebaseApp.getInstance("chat")).reference
            // Files are stored under images/clientId/appId/chatId with a name made from the
            // current time in milliseconds.
            val imageRef = storageRef.child("images").child(clientId).child(appId).child(chatId)
                .child("pic_" + System.currentTimeMillis())
            val uploadTask = imageRef.putFile(uri)
            // Getting the URL takes two steps: the upload must finish first, and only then is the
            // download URL requested from the stored file.
            uploadTask.addOnSuccessListener { snapshot ->
                snapshot.storage.downloadUrl.addOnSuccessListener { downloadUri ->
                    onUploaded(downloadUri.toString())
                    Log.d("SingleChatImpl", "File uploaded successfully $downloadUri")
                }.addOnFailureListener { onUploaded(null) }
            }.addOnFailureListener { e ->
                Log.e("SingleChatImpl", "Error uploading file", e)
                // Each failure path calls onUploaded exactly once with null, which sendMessage
                // relies on to resume its suspended coroutine.
                onUploaded(null)
            }
        } catch (e: Exception) {
            Log.d("SingleChatImpl", "upload error $e")
            // This also reports null, so a synchronous failure still resumes the caller instead of
            // leaving it suspended.
            onUploaded(null)
        }
    }

    companion object
}
