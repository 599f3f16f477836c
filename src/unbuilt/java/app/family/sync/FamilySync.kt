package app.family.sync

import android.util.Log
import app.geoloc.widget.WidgetConfig
import app.recording.attachForegroundListener
import com.google.firebase.database.a_2
import com.google.firebase.database.b_2
import com.google.firebase.database.h_2
import com.norleren.gl.Containers.Member
import com.norleren.gl.KGL
import com.norleren.gl.backend.user.UserData

interface FamilySync {
    fun attach(): Unit {
        isLoading = true
        // Loading is reset before the early return, so a missing kgl never leaves isLoading stuck
        // at true.
        if (kgl == null) {
            isLoading = false
            return
        }
        KGL.addListener(this@FamilySync)

        for (id in kgl!!.family.ids) {
            watchMember(id)
        }
    }

    fun detach(): Unit {
        // kgl is cleared before the loop, so the loop uses this saved copy. It must be non-null
        // here.
        val current = kgl
        kgl = null
        isLoading = false
        // Listener entries are unwrapped with get() and compared by identity, so only this
        // instance is dropped.
        KGL.listeners.removeAll { it.get() == this@FamilySync }
        for (id in current!!.family.ids) {
            database().A("/users/$id").r(userListener)
        }
    }

    fun watchUser(id: String): Unit {
        val userBd = database().A("/users/$id")
        // Ids in WidgetConfig.widgetUserIds take the d() path. All other users go through
        // attachForegroundListener.
        if (WidgetConfig.widgetUserIds.contains(id)) userBd.d(userListener)
        else userBd.attachForegroundListener(userListener)
    }

    companion object FamilyDb {
        private fun database(): b_2 = DatabaseSelector.getReference2()

        fun checkOldFamily(key: String) {
            val bmDatabase: h_2 = DatabaseSelector.getReference2().A("families/$key/bm")
            bmDatabase.m(true)
            // Both callbacks undo the m(true) and detach this listener themselves.
            bmDatabase.c(object : i9.k_2 {
                override fun b(p0: a_2) {
                    // oldFamily is true exactly when p0.g() returns null. The error callback also
                    // sets it to true.
                    UserData.oldFamily = p0.g() == null
                    Log.d(
                        "new_premium_11",
                        "check old family $key $p0 ${p0.g() == null}"
                    )

                    bmDatabase.r(this)
                    bmDatabase.m(false)
                }

                override fun a(p0: i9.b_2) {
                    UserData.oldFamily = true
                    Log.d(
                        "new_premium_11",
                        "check old family $key null true"
                    )
                    bmDatabase.r(this)
                    bmDatabase.m(false)
                }
            })
            // This runs right after registration, independent of which callback fires.
            UserData.bmActive = false
        }

        fun readCallTime(kkk: KGL, onChange: (callTime: Int, expireTime: Long) -> Unit) {
            val bmDatabase: h_2 = DatabaseSelector.getReference2().A("families/${kkk.familyId}/bm")

            bmDatabase.d(object : i9.k_2 {
                override fun b(p0: a_2) {
                    try {
                        // A missing callTime falls back to 300 and a missing expireTime to 0.
                        val callTime = p0.b("callTime").i(Int::class.java) ?: 300
                        val date = p0.b("expireTime").i(Long::class.java) ?: 0L
                        onChange(callTime, date)
                    } catch (e: Exception) {
                        // Failures report expireTime 100, unlike the 0 used for an absent field,
                        // so callers can tell them apart.
                        onChange(300, 100)
                        Log.d("new_premium_1", "read exception $e")
                    }
                }

                override fun a(p0: i9.b_2) {
                    onChange(300, 100)
                }
            })
        }

        fun writeCallTime(
            kkk: KGL,
            new: Int,
            onSuccess: (() -> Unit)? = null,
            onError: ((Exception) -> Unit)? = null
        ) {
            val bmDatabase = DatabaseSelector.getReference2().A("families/${kkk.familyId}/bm/callTime")
            bmDatabase.H(i9.i_2.c(new))
                .j {
                    Log.d("new_premium_1", "success write call time $new")
                    onSuccess?.invoke()
                }
                .g {
                    onError?.invoke(it)
                    Log.d("new_premium_1", "error write call time $it")
                }
        }

        /**
         * this function read all members from family and add them into memory structure in KGL
         */
        fun loadMembers(kkk: KGL, onLoaded: ((i9.b_2) -> Unit)? = null) {
            val membersDB: h_2 = DatabaseSelector.getReference2().A("families/${kkk.familyId}/members2")

            membersDB.a(object : i9.a_2 {
                override fun c(p0: a_2, p1: String?) {
                    // Keys already in the family and the caller's own id are skipped, so repeated
                    // events add no duplicates.
                    if (!kkk.family.contains(p0.e()!!) && kkk.myId != p0.e()) {
                        val member = Member().apply { id = p0.e() }

                        kkk.family += member
                    }
                }

                override fun b(p0: a_2, p1: String?) {
                }

                override fun a(error: i9.b_2) {
                    Log.wtf("Error code", "${error.f()}")
                    Log.wtf("Error exception", error.h())
                    // Only this error path invokes onLoaded. Nothing calls it after members
                    // arrive.
                    onLoaded?.invoke(error)
                }

                override fun e(p0: a_2) {
                    // Removal only happens when the key is present, so unknown keys are ignored.
                    if (kkk.family.contains(p0.e()!!)) kkk.family -= kkk.family[p0.e()!!]!!
                }

                override fun d(p0: a_2, p1: String?) {
                }
            })
        }
    }

    fun watchMember(id: String)
    fun unwatchMember(id: String)
    fun onMemberAdded(m: Member) {}
    fun onMemberChanged(m: Member)
    fun onMemberRemoved(m: Member) {}

    var kgl: KGL?
    val userListener: i9.k_2
    var isLoading: Boolean
}
