/*
 * Holds one support chat as nullable fields with null defaults, and turns it into a string-keyed
 * map. The conversion lives in the companion, so callers bring it into scope with with(Chat) {
 * chat.toMap() }. Nested messages go through Message's companion the same way.
 */
package com.garralix.support.entity

import androidx.annotation.Keep

@Keep
data class Chat(
    val id: String? = null,
    val messages: List<Message>? = null,
    val userId: String? = null,
    @JvmField val unviewed: Boolean? = null,
    @JvmField val isReadByAgent: Boolean? = null,
    @JvmField val isReadByUser: Boolean? = null,
    val tag: String? = null,
    val review: Int? = null,
    val status: String? = null,
    val lastMessageTime: Long? = null,
    val agentIds: List<String>? = null,
    @JvmField val isAgentTyping: Boolean? = null,
    val metaData: Map<String, Any?>? = null,
    val fcm: String? = null,
    val agentsTokens: List<String>? = null,
    @JvmField val isMuted: Boolean? = null
) {
    companion object {
        fun Chat.toMap(): Map<String, Any?> {
            // Every property becomes a key of the same name; null values stay in the map as null
            // entries rather than being dropped, and metaData passes through unchanged.
            return mapOf(
                "id" to id,
                "messages" to messages?.map { with(Message) { it.toMap() } },
                "userId" to userId,
                "unviewed" to unviewed,
                "isReadByAgent" to isReadByAgent,
                "isReadByUser" to isReadByUser,
                "tag" to tag,
                "review" to review,
                "status" to status,
                "lastMessageTime" to lastMessageTime,
                "agentIds" to agentIds,
                "isAgentTyping" to isAgentTyping,
                "metaData" to metaData,
                "fcm" to fcm,
                "agentsTokens" to agentsTokens,
                "isMuted" to isMuted
            )
        }
    }
}
