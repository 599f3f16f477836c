/*
 * Hands out Member LiveData per user id. The signed-in user gets one shared in-memory value; other
 * users get a database-backed value that is cached until its listener is cancelled.
 */
package app.userstate

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import app.family.sync.DatabaseSelector
import com.google.firebase.auth.FirebaseAuth
import com.norleren.gl.Containers.Member
import com.norleren.gl.backend.notifications.PushNotification

class UserStateRepository {
    private val cache: MutableMap<String, LiveData<Member>> = LinkedHashMap()
    private val sharedState: Lazy<MutableLiveData<Member>> = lazy { MutableLiveData(Member()) }

    private val state
        get() = sharedState.value

    fun getCurrentUserId(): String {
        return FirebaseAuth.getInstance().uid!!
    }

    fun getUserState(id: String): LiveData<Member> {
        return cache[id] ?: run {
            if (id == getCurrentUserId()) {
                // The current user's state is never put in cache and starts as an empty Member()
                // rather than being read from the database.
                state
            } else {
                val reference = DatabaseSelector.getReference2().child("users").child(id)
                val data = Transformations.map(FirebaseLiveData(reference, Member::class.java) {
                    // Dropping the entry on cancel makes the next call for this id build a new
                    // listener.
                    cache.remove(id)
                }) { thisUser ->
                    thisUser?.id = id
                    thisUser
                }
                cache[id] = data
                data
            }
        }
    }

    fun showNotification(id: String, context: Context) {
        PushNotification(id, -6).show(context)
    }
}
