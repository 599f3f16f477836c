/*
 * Stores boolean flags in a private SharedPreferences file named by id; a flag never written reads
 * as true.
 */
package app.lorlarix

import android.content.Context
import android.content.SharedPreferences
import app.support.putAny

class PrefsStore(ctx: Context, id: String) {
    private val prefs: SharedPreferences = ctx.getSharedPreferences(id, Context.MODE_PRIVATE)!!
    private val name: String = id

    fun getBoolean(key: String) = prefs.getBoolean(key, true)

    fun putBoolean(key: String, value: Boolean) {
        prefs.putAny(key to value)
    }
}
