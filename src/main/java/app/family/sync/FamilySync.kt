/*
 * Keeps a family's member list and a few family-level fields in sync with a Firebase Realtime
 * Database under families/<familyKey> and users/<id>. Implementers supply kgl, userListener,
 * isLoading and the member callbacks. attach registers with KGL and calls watchMember for each
 * known id. detach drops the KGL registration and removes userListener from each user node. The
 * companion holds standalone helpers: checkOldFamily reads bm once into UserData, readCallTime and
 * writeCallTime read and increment bm/callTime, and loadMembers mirrors the children of members2
 * into kgl.family.
 */
package app.family.sync

import android.util.Log
import app.geoloc.widget.WidgetConfig
import app.recording.attachForegroundListener
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Query
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.norleren.gl.Containers.Member
import com.norleren.gl.KGL
import com.norleren.gl.backend.user.UserData

interface FamilySync {
    /**
     * isLoading is raised first and lowered again only when there is no kgl. Otherwise this method
     * leaves it true. Registration with KGL happens before the per-member watches.
     */
    fun attach(): Unit {
        isLoading = true
        if (kgl == null) {
            isLoading = false
            return
        }
        KGL.addListener(this@FamilySync)

        // Only ids in family.ids at this moment get watchMember, so ids added later are not picked
        // up by this loop.
        for (id in kgl!!.family.ids) {
            watchMember(id)
        }
    }

    fun detach(): Unit {
        // kgl is copied into current before it is cleared, so the loop below can still walk the
        // family ids while kgl already reads as null.
        val current = kgl
        kgl = null
        isLoading = false
        // Removes every entry in KGL.listeners whose referenced object is this instance, including
        // duplicates left by repeated attach calls.
        KGL.listeners.removeAll { it.get() == this@FamilySync }
        for (id in current!!.family.ids) {
            // Removes the shared userListener from /users/<id>, the same node that watchUser
            // registers it on.
            database().child("/users/$id").removeEventListener(userListener)
        }
    }

    fun watchUser(id: String): Unit {
        val userRef = database().child("/users/$id")
        // Ids in WidgetConfig.getUserIds() take the addValueEventListener() path. All other users go through
        // attachForegroundListener.
        if (WidgetConfig.getUserIds().contains(id)) userRef.addValueEventListener(userListener)
        else userRef.attachForegroundListener(userListener)
    }

    companion object FamilyDb {
        /**
         * Every database access in this interface and its companion starts from
         * DatabaseSelector.getReference2(), so all paths here are relative to that reference.
         */
        private fun database(): DatabaseReference = DatabaseSelector.getReference2()

        fun checkOldFamily(key: String) {
            val bmDatabase: Query = DatabaseSelector.getReference2().child("families/$key/bm")
            bmDatabase.keepSynced(true)
            // Both callbacks undo the keepSynced(true) and detach this listener themselves.
            bmDatabase.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(p0: DataSnapshot) {
                    // oldFamily is true exactly when p0.value returns null. The error callback also
                    // sets it to true.
                    UserData.oldFamily = p0.value == null
                    Log.d(
                        "new_premium_11",
                        "check old family $key $p0 ${p0.value == null}"
                    )

                    bmDatabase.removeEventListener(this)
                    bmDatabase.keepSynced(false)
                }

                override fun onCancelled(p0: DatabaseError) {
                    UserData.oldFamily = true
                    Log.d(
                        "new_premium_11",
                        "check old family $key null true"
                    )
                    bmDatabase.removeEventListener(this)
                    bmDatabase.keepSynced(false)
                }
            })
            // This flag is cleared as soon as the one-shot listener is registered, not when a
            // result arrives, so it does not mean oldFamily is already set.
            UserData.needsFamilyCheck = false
        }

        /**
         * Listens on families/<familyKey>/bm without removing the listener, so onChange runs on
         * the first read and again on every later change. A missing callTime becomes 300 and a
         * missing expireTime becomes 0. A read exception or a cancelled listener reports 300 and
         * 100 instead. For example, a node holding only callTime 120 gives onChange(120, 0).
         */
        fun readCallTime(kkk: KGL, onChange: (callTime: Int, expireTime: Long) -> Unit) {
            val bmDatabase: Query = DatabaseSelector.getReference2().child("families/${kkk.familyKey}/bm")

            bmDatabase.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(p0: DataSnapshot) {
                    try {
                        val callTime = p0.child("callTime").getValue(Int::class.java) ?: 300
                        val date = p0.child("expireTime").getValue(Long::class.java) ?: 0L
                        onChange(callTime, date)
                    } catch (e: Exception) {
                        onChange(300, 100)
                        Log.d("new_premium_1", "read exception $e")
                    }
                }

                override fun onCancelled(p0: DatabaseError) {
                    onChange(300, 100)
                }
            })
        }

        /**
         * Does not store new directly: ServerValue.increment makes the server add new to the
         * current callTime. With new = -60 and a stored 300 the result is 240, and a missing node
         * starts from 0. Each outcome is logged and passed to its optional callback.
         */
        fun writeCallTime(
            kkk: KGL,
            new: Int,
            onSuccess: (() -> Unit)? = null,
            onError: ((Exception) -> Unit)? = null
        ) {
            val bmDatabase = DatabaseSelector.getReference2().child("families/${kkk.familyKey}/bm/callTime")
            bmDatabase.setValue(ServerValue.increment(new.toLong()))
                .addOnSuccessListener {
                    Log.d("new_premium_1", "success write call time $new")
                    onSuccess?.invoke()
                }
                .addOnFailureListener {
                    onError?.invoke(it)
                    Log.d("new_premium_1", "error write call time $it")
                }
        }

        /**
         * this function read all members from family and add them into memory structure in KGL
         */
        fun loadMembers(kgl: KGL, onLoaded: ((DatabaseError) -> Unit)? = null) {
            val membersDB: Query = DatabaseSelector.getReference2().child("families/${kgl.familyKey}/members2")

            // The listener stays registered after the first load, and onLoaded is invoked only
            // from onCancelled, with the error.
            membersDB.addChildEventListener(object : ChildEventListener {
                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                    // Each child is tracked by key only. A new Member with just that id is added
                    // when the key is not yet in kgl.family and differs from kgl.userId. The
                    // current user therefore never enters the list, and repeated added or changed
                    // events add nothing.
                    if (!kgl.family.contains(snapshot.key!!) && kgl.userId != snapshot.key) {
                        val member = Member().apply { id = snapshot.key }

                        kgl.family += member
                    }
                }

                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) = onChildChanged(snapshot, previousChildName)

                override fun onCancelled(error: DatabaseError) {
                    Log.wtf("Error code", "${error.code}")
                    Log.wtf("Error exception", error.toException())
                    onLoaded?.invoke(error)
                }

                override fun onChildRemoved(snapshot: DataSnapshot) {
                    // Removal is skipped for keys not in kgl.family. Moved children are ignored.
                    if (kgl.family.contains(snapshot.key!!)) kgl.family -= kgl.family[snapshot.key!!]!!
                }

                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
                }
            })
        }
    }

    /**
     * Only watchMember, unwatchMember and onMemberAdded must be implemented. onMemberRenamed and
     * onMemberMoved default to doing nothing.
     */
    fun watchMember(id: String)
    fun unwatchMember(id: String)
    fun onMemberRenamed(m: Member) {}
    fun onMemberAdded(m: Member)
    fun onMemberMoved(m: Member) {}

    /**
     * State the implementer provides: attach and detach read and write kgl and isLoading, and
     * detach removes userListener from each user node.
     */
    var kgl: KGL?
    val userListener: ValueEventListener
    var isLoading: Boolean
}
