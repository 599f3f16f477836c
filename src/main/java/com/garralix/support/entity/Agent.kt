/*
 * Nullable agent record with null defaults; @Keep protects its members from code shrinking.
 */
package com.garralix.support.entity

import androidx.annotation.Keep

@Keep
data class Agent(
    val id: String? = null,
    val photo: String? = null,
    val name: String? = null,
    val lastOnline: Long? = null
)
