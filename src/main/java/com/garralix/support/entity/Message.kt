/*
 * Describes a chat message whose fields all default to null, so it can be built with no arguments.
 * The reply target and content are not stored fields but are read from the metadata map. The
 * companion builds random sample messages from a fixed text list and turns a message into a map
 * for writing, leaving the date to the server.
 */
package com.garralix.support.entity

import androidx.annotation.Keep

import com.google.firebase.database.ServerValue

import kotlin.random.Random

@Keep
data class Message(
    val id: String? = null,
    val chatId: String? = null,
    val message: String? = null,
    var userId: String? = null,
    val metadata: Map<String, String>? = null,
    val date: Long? = null,
    val isViewed: Boolean? = null,
    val isVideo: Boolean? = null,
    val isPicture: Boolean? = null,
    val images: List<String>? = null,
    val type: String? = null,
) {
    /**
     * Null when metadata is null or has no "replayedTo" key.
     */
    val replayedTo: String?
        get() {
            return metadata?.get("replayedTo")
        }

    val content: String?
        get() {
            // An empty string counts as missing and yields null.
            return metadata?.get("content")?.takeIf { it.isNotEmpty() }
        }

    companion object {
        private val messages = listOf(
            "Привет",
            "Перезапустите приложение, Перезапустите приложение, Перезапустите приложение, Перезапустите приложение,  Перезапустите приложение, Перезапустите приложение,  Перезапустите приложение, Перезапустите приложение,  Перезапустите приложение, Перезапустите приложение, ",
            "Меня зовут агент поддержки",
            "У меня не работает камера",
            "У меня проблемы с подпиской",
            "Я ничего не понимаю",
        )

        fun getMessages() = messages

        /**
         * Each call gives fresh ids, a text picked from the list, a userId of "1" about half the
         * time, and no metadata or images.
         */
        fun createRandom(): Message {
            val random = Random
            val id = randomHex(25)
            val chatId = randomHex(25)
            val replayedTo = messages.random(random)
            val userId = if (random.nextBoolean()) randomHex(25) else "1"
            val isViewed = false
            // Adds 10,000 to 86,400,000 ms, so the date falls 10 seconds to 24 hours after now.
            val date = System.currentTimeMillis() + (10000..86_400_000).random(random)
            val isVideo = false
            val type = "justText"
            val metadata = emptyMap<String, String>()
            val images = emptyList<String>()
            return Message(
                id,
                chatId,
                replayedTo,
                userId,
                metadata,
                date,
                isViewed,
                isVideo,
                isVideo,
                images,
                type
            )

        }

        /**
         * Each byte becomes two lowercase hex digits, so size 25 gives 50 characters.
         */
        private fun randomHex(size: Int) = Random.nextBytes(size).joinToString("") { "%02x".format(it) }

        fun Message.toMap(): Map<String, Any?> {
            return mapOf(
                "id" to id,
                "chatId" to chatId,
                "message" to message,
                "userId" to userId,
                "metadata" to metadata,
                "date" to ServerValue.TIMESTAMP,
                "isViewed" to isViewed,
                "isVideo" to isVideo,
                "isPicture" to isPicture,
                "images" to images,
                "type" to type
            )
        }
    }
}
