package app.chat

import android.util.Log
import com.google.firebase.auth.FirebaseAuth

/**
 * The support chat's session: which client and app node of the "chat" database the chats live
 * under (ChatRepository/<clientId>/<appId>/...), the user, and the message limits.
 */
class ChatConfig private constructor() {
    /** The client node. */
    var clientId: String? = "geoloc"

    /** The app node under the client. */
    var appId: String? = "app-geoloc"

    /** The chatting user; the signed-in user unless set. */
    var userId: String? = null
        get() = field ?: FirebaseAuth.getInstance().currentUser?.uid

    /** The user's push address, stored with each chat so agents can notify the user. */
    var pushToken: String? = null

    /** The longest message text, in characters. */
    var maxMessageLength: Int = 2000

    /** The most attachments one message may carry. */
    var maxAttachments: Int = 5

    /** Facts about the user and device reported through logEvent ("isNew", "isPrem", ...), stored with chats. */
    val properties: MutableMap<String, Any?> = HashMap()

    /** Reports facts about the user and device to support; later values replace earlier ones. */
    fun logEvent(event: Map<String, Any?>) {
        properties.putAll(event)
        Log.d("ChatConfig", "event $event")
    }

    companion object {
        private val shared by lazy { ChatConfig() }

        @JvmStatic
        fun getInstance(): ChatConfig = shared
    }
}
