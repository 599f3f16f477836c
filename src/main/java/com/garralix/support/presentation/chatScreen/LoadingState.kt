package com.garralix.support.presentation.chatScreen

/** Whether a message is being sent, and the last send error. */
data class LoadingState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
