package com.norleren.gl.backend

import com.chibatching.kotpref.KotprefModel

/**
 * These are read-only string sets. The file name and keys must stay spelled as they are to keep
 * reading stored data.
 */
object PersistentIds : KotprefModel() {
  val androidIds: Set<String> by stringSetPref(key = "androidIds")
  val iosIds: Set<String> by stringSetPref(key = "iosIds")

  override val kotprefName: String = "peristent_ids"

}
