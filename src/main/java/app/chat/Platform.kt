package app.chat

/** The client platform recorded with a new support chat. */
enum class Platform {
    ANDROID,
    IOS
}
