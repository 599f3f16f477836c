/*
 * Writes an editor's pending changes synchronously with commit or asynchronously with apply, as
 * the flag chooses.
 */
package com.chibatching.kotpref

import android.annotation.SuppressLint
import android.content.SharedPreferences

@SuppressLint("ApplySharedPref")
internal fun SharedPreferences.Editor.execute(commit: Boolean) {
    if (commit) commit() else apply()
}
