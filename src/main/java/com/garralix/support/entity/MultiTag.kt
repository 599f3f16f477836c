/*
 * Holds a tag key and priority with a map of translations looked up by key.
 */
package com.garralix.support.entity

import androidx.annotation.Keep

@Keep
data class MultiTag(
    val key: String? = null,
    val priority: Int? = null,
    val translation: Map<String, String>? = null,
) {
    fun getTranslation(key: String): String? {
        // Null when the map is null or lacks the key.
        return translation?.get(key)
    }
}
