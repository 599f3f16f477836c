/*
 * Holds one chat's summary and converts it to and from a string-keyed map. fromMap casts each
 * entry to its field type, and toMap writes back the same keys. The companion also holds two fixed
 * text lists.
 */
package com.garralix.support.entity

import androidx.annotation.Keep

@Keep
data class FastChat(
    val id: String,
    val userName: String,
    val lastMessageTime: Long,
    val lastMessage: String,
    val isReadByAgent: Boolean,
    val isReadByUser: Boolean,
    val isLastByUser: Boolean,
    val review: Int,
    val status: String,
    val tag: String,
    val tagKey: String,
    val type: String,
    val pushId: String,
    val isMuted: Boolean,
    val field1: String?,
    val field2: String?,
    val field3: String?,
) {
    companion object {
        /**
         * Each cast throws if its key is missing or holds another type. The exceptions are tagKey,
         * which becomes "error" when absent or null, and field1 to field3, which may be null.
         * review is always 0 whatever the map holds. lastMessageTime must already be a Long, so an
         * Int fails the cast.
         */
        fun fromMap(map: Map<String, Any?>) = FastChat(
            map["id"] as String,
            map["userName"] as String,
            map["lastMessageTime"] as Long,
            map["lastMessage"] as String,
            map["isReadByAgent"] as Boolean,
            map["isReadByUser"] as Boolean,
            map["isLastByUser"] as Boolean,
            0,
            map["status"] as String,
            map["tag"] as String,
            map["tagKey"] as String? ?: "error",
            map["type"] as String,
            map["pushId"] as String,
            map["isMuted"] as Boolean,
            map["field1"] as String?,
            map["field2"] as String?,
            map["field3"] as String?
        )

        /**
         * Null field1 to field3 are written as empty strings, so a map passed back through fromMap
         * gives "" rather than null.
         */
        fun FastChat.toMap(): Map<String, Any> {
            return mapOf(
                "id" to id,
                "userName" to userName,
                "lastMessageTime" to lastMessageTime,
                "lastMessage" to lastMessage,
                "isReadByAgent" to isReadByAgent,
                "isReadByUser" to isReadByUser,
                "isLastByUser" to isLastByUser,
                "review" to review,
                "status" to status,
                "tag" to tag,
                "tagKey" to tagKey,
                "type" to type,
                "pushId" to pushId,
                "isMuted" to isMuted,
                "field1" to (field1?: ""),
                "field2" to (field2?: ""),
                "field3" to (field3?: "")
            )
        }

        /**
         * Fixed tag labels, shared through the companion.
         */
        val tags = listOf(
            "Камера",
            "Оплата",
            "Баг",
            "Крэш",
            "Другое",
            "Премиум",
        )
        /**
         * Fixed message texts, also shared through the companion.
         */
        val messages = listOf(
            "Привет",
            "Перезапустите приложение",
            "Меня зовут агент поддержки",
            "У меня не работает камера",
            "У меня проблемы с подпиской",
            "Я ничего не понимаю",
        )
    }
}
