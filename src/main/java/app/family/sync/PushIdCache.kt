/*
 * Keeps push ids of family members in memory, split by role into an owner table and a member table
 * keyed by member id. Members that already carry a pushId are stored at once. For the others, one
 * read of /users/<id>/pushId is made, and its listener fills in member.pushId and hands the member
 * back to cacheMember for storing. loadFamily runs this for every member of a DataStore.
 */
package app.family.sync

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.norleren.gl.Containers.DataStore
import com.norleren.gl.Containers.Member

object PushIdCache {
    private val database get() = DatabaseSelector.getReference2()

    val ownerPushIds = HashMap<String, String>()
    val memberPushIds = HashMap<String, String>()
    val pendingPushIds = HashMap<String, String>()

    private var currentFamily: DataStore? = null

    /**
     * The keepSynced(true) here is paired with keepSynced(false) in both PushIdListener callbacks.
     */
    private fun requestPushId(member: Member): Unit {
        val pushIdRef: Query = database.child("/users/${member.id}/pushId")
        pushIdRef.keepSynced(true)

        pushIdRef.addListenerForSingleValueEvent(PushIdListener(pushIdRef, member, this))
    }

    private class PushIdListener(
        private val reference: Query,
        private val member: Member,
        private val cache: PushIdCache
    ) : ValueEventListener {
        override fun onDataChange(data: DataSnapshot) {
            // A missing or non-string value caches nothing and triggers no further read. The
            // reference is released either way.
            val pushId = data.value as? String
            if (pushId != null) {
                member.pushId = pushId
                // pushId is set by now, so cacheMember stores the member instead of requesting
                // again.
                cache.cacheMember(member)
            }

            reference.removeEventListener(this)
            reference.keepSynced(false)
        }

        override fun onCancelled(error: DatabaseError) {
            reference.removeEventListener(this)
            reference.keepSynced(false)
        }
    }

    fun cacheMember(member: Member): Unit {
        if(member.id == null) return
        if (member.pushId == null) {
            requestPushId(member)
        } else {
            // A role of true selects the owner table. A second call for the same id overwrites its
            // entry.
            val table = if (member.role) ownerPushIds else memberPushIds
            table[member.id!!] = member.pushId!!
        }
    }

    fun removeMember(member: Member): Unit {
        if(member.id == null) return
        // The table is chosen by the member's current role, so an entry stored under the other
        // role stays. removeMemberById clears both tables.
        val table = if (member.role) ownerPushIds else memberPushIds
        table.remove(member.id!!)
    }

    fun removeMemberById(id: String): Unit {
        ownerPushIds.remove(id)
        memberPushIds.remove(id)
    }

    fun loadFamily(family: DataStore): Unit {
        currentFamily = family
        family.members.values.forEach { cacheMember(it) }
    }
}
