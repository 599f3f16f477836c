/*
 * Review states a chat can be in, each mapped by toKey to a lowercase key; @Keep stops shrinking
 * from removing or renaming them.
 */
package com.garralix.support.entity

import androidx.annotation.Keep

@Keep
enum class ChatStatus {
    UNREVIEWED,
    PROCESS,
    DONE,
    FAILED;

    companion object {
        /**
         * Defined as an extension inside the companion, so callers need the companion in scope to
         * use it.
         */
        fun ChatStatus.toKey(): String {
            return when (this) {
                UNREVIEWED -> "unreviewed"
                PROCESS ->  "process"
                DONE ->     "done"
                FAILED ->     "failed"
            }
        }
    }
}
