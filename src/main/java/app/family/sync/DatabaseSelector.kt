package app.family.sync

import android.preference.PreferenceManager
import app.support.getCurrentGlApp
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

/**
 * Chooses the database shard the family lives on. Shard 0 is the app's default database; a family
 * key longer than 20 characters ends with its shard index, and a 7-digit join code starts with it.
 * The chosen index is kept in the preferences, so after a restart the same shard is read.
 */
object DatabaseSelector {

    private const val SHARD_COUNT = 3
    private const val PREF_INDEX = "db_index"

    private val shardUrls = listOf(null, "https://app-geoloc-1.firebaseio.com", "https://app-geoloc-2.firebaseio.com")

    /** The database of payment call records, kept apart from the family shards. */
    private const val DEBUG_URL = "https://app-geoloc-debug.firebaseio.com"

    private var index: Int? = null

    /** The index of the shard in use. */
    val selectedIndex: Int
        get() = index ?: (getCurrentGlApp()?.let {
            PreferenceManager.getDefaultSharedPreferences(it).getInt(PREF_INDEX, 0)
        } ?: 0).also { index = it }

    /** The shard new families are created on. */
    fun getDefaultIndex(): Int = SHARD_COUNT - 1

    /** Uses shard [index]; false (and no change) when there is no such shard. */
    fun select(index: Int = getDefaultIndex()): Boolean {
        if (index !in 0 until SHARD_COUNT) return false
        this.index = index
        getCurrentGlApp()?.let {
            PreferenceManager.getDefaultSharedPreferences(it).edit().putInt(PREF_INDEX, index).apply()
        }
        return true
    }

    /** The root of the selected shard. */
    fun getReference2(): DatabaseReference {
        val url = shardUrls[selectedIndex]
        return (if (url == null) FirebaseDatabase.getInstance() else FirebaseDatabase.getInstance(url)).reference
    }

    fun getDebugReference(): DatabaseReference = FirebaseDatabase.getInstance(DEBUG_URL).reference
}
