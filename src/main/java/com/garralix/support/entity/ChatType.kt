/*
 * Chat categories: ChatStatus values plus UNREAD and ALL, kept from shrinking.
 */
package com.garralix.support.entity

import androidx.annotation.Keep

@Keep
enum class ChatType {
    UNREAD,
    UNREVIEWED,
    PROCESS,
    DONE,
    FAILED,
    ALL;

    companion object
}
