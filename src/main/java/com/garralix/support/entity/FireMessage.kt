/*
 * FireMessage is a nullable-field model of one chat message, read through getters and converted
 * into Message by a companion extension. The sender id is the only mutable property, changed
 * through setUserId. toMessage copies every field one-to-one, so a null here stays null in the
 * Message.
 */
package com.garralix.support.entity

import androidx.annotation.Keep

@Keep
data class FireMessage(
    private val id: String? = null,
    private val chatId: String? = null,
    private val message: String? = null,
    private var userId: String? = null,
    private val metadata: Map<String, String>? = null,
    private val date: Long? = null,
    private val isViewed: Boolean? = null,
    private val isVideo: Boolean? = null,
     private val isPicture: Boolean? = null,
     private val images: List<String>? = null,
    private val type: String? = null
) {
    fun getChatId(): String? = chatId

    fun getDate(): Long? = date

    fun getId(): String? = id


    fun getImages(): List<String>? = images


    fun getMessage(): String? = message


    fun getMetadata(): Map<String, String>? = metadata


    fun getType(): String? = type


    fun getUserId(): String? = userId


    /**
     * Boolean getters return null when the flag was never set, so callers must treat null
     * separately from false.
     */
    fun isPicture(): Boolean? = isPicture


    fun isVideo(): Boolean? = isVideo


    fun isViewed(): Boolean? = isViewed


    fun setUserId(userId: String?) {
        this.userId = userId
    }
    companion object {
        /**
         * Arguments are positional, so their order must match Message's constructor. Swapping the
         * two Booleans isVideo and isPicture would still compile.
         */
        fun FireMessage.toMessage(): Message {
            return Message(
                getId(),
                getChatId(),
                getMessage(),
                getUserId(),
                getMetadata(),
                getDate(),
                isViewed(),
                isVideo(),
                isPicture(),
                getImages(),
                getType()
            )
        }
    }


}
