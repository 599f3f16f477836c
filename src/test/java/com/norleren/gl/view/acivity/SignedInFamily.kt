package com.norleren.gl.view.acivity

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.billing3.PurchasesManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.storage.FirebaseStorage
import com.norleren.gl.Containers.DataStore
import com.norleren.gl.Containers.Member
import com.norleren.gl.KGL
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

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

/** A few frames: with the choreographer paused, layout barriers only lift when the clock moves. */
internal fun idleFrames() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

/** The first view of [type] in the tree under this view, depth first. */
internal fun <T : View> View.firstOf(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).firstOf(type) } }

/** The store's purchase callback, as a test's own call: [sku] bought and not yet acknowledged. */
internal fun deliverPurchase(sku: String) = PurchasesManager.onPurchasesUpdated(
    BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
    mutableListOf(Purchase("""{"orderId":"o1","packageName":"app.geoloc","productId":"$sku","purchaseTime":1,"purchaseState":0,
       "purchaseToken":"tok-$sku","acknowledged":false}""", "sig")))
