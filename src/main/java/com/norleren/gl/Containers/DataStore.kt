/*
 * Keeps the family member list in memory and mirrors it to the private "family" shared
 * preferences. The constructor reads every stored entry and adds it through plusAssign, which
 * keeps the order in ids, the 1-based member indices and the members map in step. Every add or
 * remove rewrites all entries via save and notifies the KGL listeners and PushIdCache. Positional
 * get treats index 0 as the current user and shifts members by one.
 */
package com.norleren.gl.Containers

import android.content.Context
import android.preference.PreferenceManager
import app.family.sync.PushIdCache
import app.support.getCurrentGlApp
import app.support.getKglFromContext
import com.norleren.gl.KGL
import com.norleren.gl.backend.user.UserData
import java.util.Collections

class DataStore(val key: String, ctx: Context) {

    /**
     * Member ids in insertion order; the id at position p belongs to the member with index p + 1.
     */
    val ids = Collections.synchronizedList(ArrayList<String>())
    /**
     * Lookup by id; holds the same members as ids.
     */
    val members = hashMapOf<String, Member>()
    val user = ctx.getKglFromContext().user

    init {
        val prefs = ctx.getSharedPreferences("family", Context.MODE_PRIVATE)
        // Each entry is stored as "name///phoneNumber///pushId"
        prefs.all.forEach { (id, value) ->
            val entry = value as String
            val member = Member()
            val parts = entry.split("///")
            member.id = id
            member.name = parts[0]

            // A missing or "na" second part leaves phoneNumber unset; save writes "na" for a null
            // number, so a null number stays null when read back.
            if (parts.size > 1 && parts[1] != "na")
                member.phoneNumber = parts[1]

            // save interpolates pushId, so a null one is stored as the text "null" and filtered
            // out here.
            if (parts.size > 2 && parts[2] != "null")
                member.pushId = parts[2]

            this += member
        }
    }

    companion object {
        fun getFamily(ctx: Context): DataStore? {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            // Uses the saved key first, then the user's famKey; with neither there is no family
            // and null is returned.
            val key = prefs.getString("famkey", null) ?: ctx.getKglFromContext().user.famKey ?: return null

            return DataStore(key, ctx)
        }

        fun getNewFamily(key: String, ctx: Context): DataStore {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            prefs.edit().apply {
                putString("famkey", key)
                apply()
                commit()
            }
            return DataStore(key, ctx)
        }
    }

    fun clear() {
        ids.clear()
        members.clear()
    }

    operator fun contains(id: String) = id in members

    // Index 0 is the user, members follow
    operator fun get(i: Int) = if (i == 0) this@DataStore.user else this[ids[i - 1]]

    operator fun get(id: String) = members[id]

    /**
     * Counts members only; the user at get(0) is extra, so valid positions run from 0 to size.
     */
    val size
        get() = ids.size


    operator fun minusAssign(member: Member) {
        members.remove(member.id)

        // Stays at MAX_VALUE until the removed id is met, so only later entries are decremented;
        // e.g. removing ids[1] of three moves only ids[2] from index 3 to 2.
        var deleteIndex = Int.MAX_VALUE

        // Shift the indices of the members that follow the removed one
        for (i in 0 until ids.size) {
            val id = ids[i]

            if (i > deleteIndex) {
                this[id]?.apply { this.index = this.index - 1 }
            }

            if (member.id == id)
                deleteIndex = i

        }

        ids -= member.id

        save()
        // member.id must be non-null here or this throws.
        KGL.listeners.forEach { it.get()?.unwatchMember(member.id!!) }
        PushIdCache.removeMember(member)
    }

    operator fun plusAssign(member: Member) {
        ids += member.id!!
        // 1-based to match get(Int), where 0 is the user.
        member.index = ids.size
        members[member.id!!] = member
        save()
        KGL.listeners.forEach {
            it.get()?.let { watcher ->
                watcher.onMemberAdded(member)

                // Watchers that are still loading start watching the new member at once.
                if (watcher.isLoading) {
                    watcher.watchMember(member.id!!)
                }
            }
        }
        PushIdCache.loadFamily(this)
    }

    fun save(context: Context? = null) {
        // With neither an explicit context nor a current app, nothing is persisted.
        val ctx = context ?: getCurrentGlApp() ?: return
        ctx.getSharedPreferences("family", Context.MODE_PRIVATE).edit().apply {
            // Clearing first removes deleted members from storage; the whole list is rewritten on
            // each call.
            clear()
            members.values.forEach { member -> putString(member.id, "${member.name}///${member.phoneNumber ?: "na"}///${member.pushId}") }
        }.apply()

        UserData.save(ctx.getKglFromContext().user)
    }
}
