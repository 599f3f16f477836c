package com.garralix.support.presentation.chatScreen

import android.net.Uri
import com.garralix.support.entity.Message

/** What the support chat screen asks SupChatViewModel to do. */
sealed class ChatEvent {
    data class AddAttachment(val uri: Uri) : ChatEvent()

    data class RemoveAttachment(val uri: Uri) : ChatEvent()

    object RemoveAllAttachments : ChatEvent()

    /** Opens a new chat under the chosen topic with its first message. */
    data class CreateChat(val message: Message, val attributes: HashMap<String, Any>) : ChatEvent()

    data class SendMessage(val message: Message) : ChatEvent()

    /** The topic (name and key) a new chat is opened under. */
    data class UpdateSessionInfo(val tag: String, val tagKey: String) : ChatEvent()

    /** The user's rating of the chat; [messageId] is the id of the message that asked for it. */
    data class RateChat(val rating: Int, val messageId: String) : ChatEvent()

    /** Facts attached to every message sent from now on. */
    data class SetAttributes(val attributes: HashMap<String, String>) : ChatEvent()

    object MarkRead : ChatEvent()
}
