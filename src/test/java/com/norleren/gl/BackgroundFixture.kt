package com.norleren.gl

import android.Manifest
import app.family.sync.DatabaseSelector
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctions
import com.norleren.gl.Containers.DataStore
import com.norleren.gl.Containers.Member
import com.norleren.gl.backend.user.UserData
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The signed-in user "me" (Max) in family "fam" with an Android member "a1" and an iOS member "i1". */
object BackgroundFixture {
    val app: KGL get() = RuntimeEnvironment.getApplication() as KGL

    fun family(): KGL {
        FirebaseDatabase.resetForTests()
        FirebaseAuth.resetForTests()
        val kgl = app
        shadowOf(kgl).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        kgl.user.id = "me"
        kgl.user.name = "Max"
        kgl.familyStatus = 0
        kgl.family = DataStore.getNewFamily("fam", kgl)
        kgl.family += Member().apply { id = "a1"; name = "Anna Lee"; os = "A"; fcm = "tokA" }
        kgl.family += Member().apply { id = "i1"; name = "Ivan"; os = "I"; pt = "tokI" }
        UserData.visible = true
        UserData.notificationsEnabled = true
        ShadowLooper.idleMainLooper()
        return kgl
    }

    /** The value at [path] in the family's database. */
    fun read(path: String): Any? {
        val task = DatabaseSelector.getReference2().child(path).get()
        ShadowLooper.idleMainLooper()
        return task.result.value
    }

    /** Registers callable [name]; the list collects the data of each call. */
    fun calls(name: String): MutableList<Any?> {
        val calls = mutableListOf<Any?>()
        FirebaseFunctions.register(name) { calls += it; null }
        return calls
    }
}
