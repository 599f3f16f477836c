package com.norleren.gl.view.acivity

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.storage.FirebaseStorage
import com.norleren.gl.Containers.DataStore
import com.norleren.gl.Containers.Member
import com.norleren.gl.KGL
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test set-up: fresh stand-ins, a signed-in parent in family "fam1" with [others] as members, free. */
internal fun signedInFamily(vararg others: String): KGL {
    FirebaseDatabase.resetForTests()
    FirebaseAuth.resetForTests()
    FirebaseStorage.resetForTests()
    FirebaseRemoteConfig.resetForTests()
    KGL.expiry = 0L
    val kgl = RuntimeEnvironment.getApplication() as KGL
    FirebaseAuth.getInstance().signInAnonymously()
    idle()
    kgl.user.id = FirebaseAuth.getInstance().currentUser!!.uid
    kgl.user.famKey = "fam1"
    kgl.user.role = false
    kgl.family = DataStore("fam1", kgl)
    for (id in others) kgl.family += Member().apply { this.id = id; name = "Name $id"; famKey = "fam1" }
    return kgl
}

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()
