/*
 * Holds whether a new chat may be created, plus an optional message.
 */
package app.chat3

data class MainChatState(
    val canCreate: Boolean? = true,
    val message: String? = null
)
