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

    val ids = Collections.synchronizedList(ArrayList<String>())
    val members = hashMapOf<String, Member>()
    val user = ctx.getKglFromContext().user

    init {
        // Entries are keyed by member id; loaded members get their indices in the map's iteration
        // order.
        val p = ctx.getSharedPreferences("family", 0)
        // Each entry is stored as "name///phoneNumber///pushId"
        p.all.forEach { (k, v) ->
            val strval = v as String
            val m = Member()
            val sectEnd = (strval).split("///")
            m.id = k
            m.name = sectEnd[0]

            // Short entries leave fields null; "na" and "null" are what save writes for a missing
            // phone number and push id.
            if (sectEnd.size > 1 && sectEnd[1] != "na")
                m.phoneNumber = sectEnd[1]

            if (sectEnd.size > 2 && sectEnd[2] != "null")
                m.pushId = sectEnd[2]

            // This goes through plusAssign, so each loaded member triggers a save and watcher
            // notifications.
            this += m
        }
    }

    companion object {
        fun getFamily(ctx: Context): DataStore? {
            val p = PreferenceManager.getDefaultSharedPreferences(ctx)
            // The stored key wins over the user's own; with neither, there is no family.
            val key = p.getString("famkey", null) ?: ctx.getKglFromContext().user.famKey ?: return null

            return DataStore(key, ctx)
        }

        fun getNewFamily(key: String, ctx: Context): DataStore {
            val p = PreferenceManager.getDefaultSharedPreferences(ctx)
            p.edit().apply {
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

    val size
        get() = ids.size


    operator fun minusAssign(m: Member) {
        members.remove(m.id)

        val until = ids.size
        // Starts above every index, so only members after the match shift; e.g. removing b from
        // [a, b, c] moves c from 3 to 2.
        var deleteIndex = Int.MAX_VALUE

        // Shift the indices of the members that follow the removed one
        for (i in 0 until until) {
            val id = ids[i]

            if (i > deleteIndex) {
                this[id]?.apply { this.index = this.index!! - 1 }
            }

            if (m.id == id)
                deleteIndex = i

        }

        ids -= m.id

        save()
        KGL.listeners.forEach { it.get()?.unwatchMember(m.id!!) }
        PushIdCache.removeMember(m)
    }

    operator fun plusAssign(m: Member) {
        ids += m.id!!
        // Member indices start at 1 because get(0) is the user: index 1 reads ids[0].
        m.index = ids.size
        members[m.id!!] = m
        save()
        KGL.listeners.forEach {
            it.get()?.let { watcher ->
                watcher.onMemberChanged(m)

                if (watcher.isLoading) {
                    watcher.watchMember(m.id!!)
                }
            }
        }
        PushIdCache.loadFamily(this)
    }

    fun save(context: Context? = null) {
        val ctx = context ?: getCurrentGlApp() ?: return
        ctx.getSharedPreferences("family", 0).edit().apply {
            // The whole store is rewritten from members, so removed ids drop out.
            clear()
            members.values.forEach { m -> putString(m.id, "${m.name}///${m.phoneNumber ?: "na"}///${m.pushId}") }
        }.apply()

        UserData.save(ctx.getKglFromContext().user)
    }
}
