package com.norleren.gl.backend

import com.chibatching.kotpref.KotprefModel

/**
 * The push ids seen so far; Member adds each received one. The file name and keys must stay
 * spelled as they are to keep reading stored data.
 */
object PersistentIds : KotprefModel() {
  val androidIds: MutableSet<String> by stringSetPref(key = "androidIds")
  val iosIds: MutableSet<String> by stringSetPref(key = "iosIds")

  override val kotprefName: String = "peristent_ids"

}
