package com.norleren.gl.chat

import app.geoloc2.ServerClock
import app.support.getCurrentGlApp
import com.stfalcon.chatkit.commons.models.IMessage
import com.stfalcon.chatkit.commons.models.IUser
import com.stfalcon.chatkit.commons.models.MessageContentType
import java.util.Date

/**
 * One entry of the family chat ("/msg/<family>") or of the movements log ("/enlv/<family>"):
 * the sender's user id ("id"), the text ("message") and the time ("timestamp"). Movement entries
 * read "entered://<zone>" or "outof://<zone>"; a picture reads "firebasestorage://<file name>".
 */
class Message() : IMessage, MessageContentType.Image {

    /** The sender's user id. */
    @JvmField
    var id: String? = null

    var message: String = ""

    var timestamp: Long = 0L

    /** For a picture: the file's download URL. */
    var downloadUrl: String? = null

    /** The entry's key in the database, set by the reader. */
    @get:com.google.firebase.database.Exclude
    var fireKey: String? = null

    constructor(text: String) : this() {
        id = getCurrentGlApp()?.userId
        message = text
        timestamp = ServerClock.serverTimeMillis()
    }

    /** Sent by this user. */
    @get:com.google.firebase.database.Exclude
    val mine: Boolean
        get() = id != null && id == getCurrentGlApp()?.userId

    private val senderName: String
        get() = id?.let { getCurrentGlApp()?.family?.get(it)?.name } ?: ""

    override fun getId(): String = fireKey ?: "$id:$timestamp"

    override fun getText(): String = when {
        message.startsWith(ENTERED) -> String.format(enterTemplate, senderName, message.substring(ENTERED.length))
        message.startsWith(OUT_OF) -> String.format(exitTemplate, senderName, message.substring(OUT_OF.length))
        else -> message
    }

    /** A picture's "firebasestorage://<file name>", which ChatActivity's image loader draws; null for text. */
    @com.google.firebase.database.Exclude
    override fun getImageUrl(): String? = message.takeIf { it.startsWith(PICTURE) }

    override fun getUser(): IUser = Sender(id ?: "", senderName)

    override fun getCreatedAt(): Date = Date(timestamp)

    /** The map stored in the database. */
    fun toMap(): Map<String, Any?> = mapOf("id" to id, "message" to message, "timestamp" to timestamp)

    private class Sender(private val id: String, private val name: String) : IUser {
        override fun getId() = id

        override fun getName() = name

        override fun getAvatar(): String? = null
    }

    companion object {
        private const val ENTERED = "entered://"
        private const val OUT_OF = "outof://"
        private const val PICTURE = "firebasestorage://"

        /** "%1$s entered %2$s": the member's name and the zone's; set from the strings by ChatActivity. */
        @JvmStatic
        var enterTemplate: String = "%1\$s entered %2\$s"

        @JvmStatic
        var exitTemplate: String = "%1\$s left %2\$s"
    }
}
