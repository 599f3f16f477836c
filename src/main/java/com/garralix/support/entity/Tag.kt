/*
 * Plain nullable record pairing a tag key with its name and locale.
 */
package com.garralix.support.entity

import androidx.annotation.Keep

@Keep
data class Tag(
    val key: String? = null,
    val name: String? = null,
    val locale: String? = null,
)
