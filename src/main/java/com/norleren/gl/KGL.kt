package com.norleren.gl

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.preference.PreferenceManager
import app.family.BaseMapActivity
import app.family.sync.FamilySync
import app.geoloc2.ServerClock
import app.support.hasPermission
import androidx.work.Configuration
import com.chibatching.kotpref.Kotpref
import com.norleren.gl.Containers.DataStore
import com.norleren.gl.Containers.Geozone
import com.norleren.gl.Containers.Member
import com.norleren.gl.backend.user.UserData
import com.google.firebase.auth.FirebaseAuth
import sync.ZoneListener
import java.lang.ref.WeakReference

/**
 * The Application and the app's state: the signed-in user, the family, the zones and the
 * references the screens and services share. Each value has one member here.
 */
class KGL : Application(), Configuration.Provider {

    lateinit var user: Member
    lateinit var family: DataStore

    val userId: String get() = user.id ?: ""

    /** The family's key: the `/families/<key>` node, the storage folder and the billing account. */
    val familyKey: String get() = family.key.ifEmpty { user.famKey ?: "" }

    /** -2 before the role choice, -1 signed in without a family, 0 in a family. */
    var familyStatus: Int
        get() = PreferenceManager.getDefaultSharedPreferences(this).getInt("familyStatus", -2)
        set(value) = PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("familyStatus", value).apply()

    val zones: MutableMap<String, Geozone> = HashMap()

    /** The room the baby monitor and walkie-talkie calls of this user meet in. */
    val roomId: String get() = userId

    var isBackground = true

    /** WorkManager starts on first use (PushNotification.defer queues a push it could not send). */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        instanceRef = WeakReference(this)
        Kotpref.init(this)
        UserData.prefs = PreferenceManager.getDefaultSharedPreferences(this)
        user = UserData.currentUser()
        family = DataStore.getFamily(this) ?: DataStore("", this)
        zones += UserData.loadZones()
        // The store connection the purchase screens, About and the restore on sign-in use.
        app.billing3.PurchasesManager.startConnection(this)
    }

    /** Stores the user's own settings and the family. */
    fun save() {
        UserData.save(user)
        family.save(this)
    }

    /** Called when the map screen starts: the user's record goes up with the current state. */
    fun onStart() {
        if (user.id == null) user.id = FirebaseAuth.getInstance().currentUser?.uid
        user.send()
    }

    fun ensureLoggedIn() {
        if (FirebaseAuth.getInstance().currentUser == null) throw UninitializedPropertyAccessException("not signed in")
    }

    fun putZone(key: String, zone: Geozone) {
        synchronized(zones) { zones[key] = zone }
        UserData.saveZones(HashMap(zones))
        zoneWatchers.forEach { it.get()?.addZone(key, zone) }
    }

    fun removeZone(key: String) {
        synchronized(zones) { zones.remove(key) }
        UserData.saveZones(HashMap(zones))
        zoneWatchers.forEach { it.get()?.removeZone(key) }
    }

    companion object {
        @JvmStatic
        var instanceRef: WeakReference<KGL>? = null

        /** The map screen while it is started. */
        @JvmStatic
        var activityRef: WeakReference<BaseMapActivity>? = null

        /** Member photos and markers by member id (and id + "_marker"). */
        @JvmStatic
        val bitmapCache: MutableMap<String, Bitmap> = HashMap()

        /** The end of the paid period, from `/paydata/<family>/expire`. */
        @JvmStatic
        var expiry: Long = 0L

        @JvmStatic
        fun isPremium(): Boolean = expiry > ServerClock.serverTimeMillis()

        /** The download URI of the user's uploaded photo. */
        @JvmStatic
        var photoUri: String? = null

        /** The line shown above a photo the user sent. */
        @JvmStatic
        var notificationText: String? = null

        /** False once the user signs out or deletes the account. */
        @JvmStatic
        var enabled = true

        @JvmStatic
        val listeners: MutableList<WeakReference<FamilySync>> = ArrayList()

        @JvmStatic
        fun addListener(listener: FamilySync) {
            listeners += WeakReference(listener)
        }

        private val zoneWatchers: MutableList<WeakReference<ZoneListener>> = ArrayList()

        @JvmStatic
        fun addZoneWatcher(listener: ZoneListener) {
            zoneWatchers += WeakReference(listener)
        }

        @JvmStatic
        fun isStoragePermissionGranted(): Boolean =
            instanceRef?.get()?.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == true

        /** In a family. */
        @JvmStatic
        fun isLinked(): Boolean = instanceRef?.get()?.familyStatus == 0
    }
}
