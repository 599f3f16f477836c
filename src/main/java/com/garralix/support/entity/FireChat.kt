/*
 * FireChat is a Firebase Realtime Database model of a support chat, and its companion converts it
 * into the app's Chat type. Most properties are private and read through getters, while the
 * Boolean flags are public fields through @JvmField. toChat flattens the keyed maps (messages,
 * agent ids, agent tokens) into lists of their values. It converts each message through
 * FireMessage's own converter.
 */
package com.garralix.support.entity

import androidx.annotation.Keep
import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
@Keep
data class FireChat(
    private val id: String? = null,
    private val messages: HashMap<String, FireMessage>? = null,
    private val userId: String? = null,
    @JvmField val unviewed: Boolean? = null,
    @JvmField val isReadByAgent: Boolean? = null,

    @JvmField val isReadByUser: Boolean? = null,
    private val tag: String? = null,
    private val review: Int? = null,
    private val status: String? = null,
    private val lastMessageTime: Long? = null,
    private val agentIds: HashMap<String, String>? = null,
    @JvmField val isAgentTyping: Boolean? = null,
    private val metaData: HashMap<String, Any>? = null,
    private val fcm: String? = null,
    private val agentsTokens: HashMap<String, String>? = null,
    @JvmField val isMuted: Boolean? = null,

    ) {

    /**
     * The extension is declared inside the companion, so callers need the companion in scope, as
     * this file does for FireMessage with with(FireMessage).
     */
    companion object {
        // The review is not carried over; the converted chat always starts at 0.
        fun FireChat.toChat(): Chat {
            // Arguments are positional and must follow Chat's parameter order. The map values come
            // out in HashMap iteration order, so lists are not sorted by time. Their keys are
            // dropped.
            return Chat(
                getId(),
                getMessages()?.values?.map { with(FireMessage) { it.toMessage() } },
                getUserId(),
                unviewed,
                isReadByAgent,
                isReadByUser,
                getTag(),
                0,
                getStatus(),
                getLastMessageTime(),
                getAgentIds()?.values?.toList(),
                isAgentTyping,
                getMetaData(),
                getFcm(),
                getAgentsTokens()?.values?.toList(),
                isMuted
            )
        }
    }

    fun getId(): String? = id

    fun getMessages(): HashMap<String, FireMessage>? = messages


    fun getUserId(): String? = userId


    fun getTag(): String? = tag


    fun getReview(): Int? = review


    fun getStatus(): String? = status


    fun getLastMessageTime(): Long? = lastMessageTime


    /**
     * Maps a key to an agent id; toChat keeps only the values.
     */
    fun getAgentIds(): HashMap<String, String>? = agentIds


    fun getMetaData(): HashMap<String, Any>? = metaData


    fun getFcm(): String? = fcm


    fun getAgentsTokens(): HashMap<String, String>? = agentsTokens


}
