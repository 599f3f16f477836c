/*
 * Holds one family member's state and mirrors it to the database node "/users/<id>". Each tracked
 * setter marks its key dirty in changedData when the value really changes. send() refreshes the
 * fields from the device and UserData, then uploadChanges() writes only the dirty keys and clears
 * the flags on success. The two update() overloads apply incoming data, a location packet or
 * another Member snapshot, and collect ChangeFlags that notifyChanges() passes to the watcher, the
 * KGL listeners and, for renames, the family save. Identity, in equals and hashCode, rests on id
 * alone.
 */
package com.norleren.gl.Containers

import android.location.Location
import android.util.Log
import app.geoloc2.ServerClock
import org.jetbrains.anko.connectivityManager
import org.jetbrains.anko.runOnUiThread
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Exclude
import com.google.firebase.iid.FirebaseInstanceId
import com.norleren.gl.KGL
import com.norleren.gl.backend.PersistentIds
import com.norleren.gl.backend.user.UserData
import app.family.sync.DatabaseSelector
import app.family.sync.PushIdCache
import app.family.sync.PushNotification2
import app.family.sync.Requirement
import org.json.JSONException
import org.json.JSONObject
import app.support.getBatteryLevel
import app.support.getCurrentGlApp
import app.audio.WTCore

class Member {
    companion object {
        /**
         * A getter rather than a stored value, so every access calls
         * DatabaseSelector.getReference2() again.
         */
        val dbRef: DatabaseReference get() = DatabaseSelector.getReference2()
    }

    var bearing : Float? = null

    @get:Exclude
    var index : Int = 0
    @get:Exclude
    var unregistered: Boolean = false

    /**
     * Every tracked setter follows this pattern, so assigning an equal value leaves the flag as it
     * was. Defaults set by initializers bypass the setter and flag nothing.
     */
    var id: String? = null
        set(value) {
            if( field != value ){
                changedData[ "id" ] = true
            }
            field = value
        }
    var name: String = "NoName"
        set(value) {
            if( field != value ){
                changedData[ "name" ] = true
            }
            field = value
        }
    var role: Boolean = false
        set(value) {
            if( field != value ){
                changedData[ "role" ] = true
            }
            field = value
        }
    var time: Long = 0L
        set(value) {
            if( field != value ){
                changedData[ "time" ] = true
            }
            field = value
        }
    var acc = 0f
        set(value) {
            if( field != value ){
                changedData[ "acc" ] = true
            }
            field = value
        }
    var lat: Double = 0.0
        set(value) {
            if( field != value ){
                changedData[ "lat" ] = true
            }
            field = value
        }
    var lng: Double = 0.0
        set(value) {
            if( field != value ){
                changedData[ "lng" ] = true
            }
            field = value
        }
    var phoneNumber: String? = null
        set(value) {
            if( field != value ){
                changedData[ "phoneNumber" ] = true
            }
            field = value
        }
    var batteryLevel: Int = 0
        set(value) {
            if( field != value ){
                changedData[ "batteryLevel" ] = true
            }
            field = value
        }
    var os: String = "A"
        set(value) {
            if( field != value ){
                changedData[ "os" ] = true
            }
            field = value
        }
    var pushId: String? = null
        set(value) {
            if( field != value ){
                changedData[ "pushId" ] = true
            }
            field = value
        }
    var fcm: String? = null
        set(value) {
            if( field != value ){
                changedData[ "fcm" ] = true
            }
            field = value
        }
    /**
     * pt has no dirty flag, so uploadChanges() never uploads it.
     */
    var pt: String? = null

    var invisible: Boolean = false
        set(value) {
            if( field != value ){
                changedData[ "invisible" ] = true
            }
            field = value
        }
    var notifOn: Int = -1
        set(value) {
            if( field != value ){
                changedData[ "notifOn" ] = true
            }
            field = value
        }
    /**
     * The default is read from UserData.silentMode each time a Member is constructed.
     */
    var silent: Int = UserData.silentMode
        set(value) {
            if( field != value ){
                changedData[ "silent" ] = true
            }
            field = value
        }
    var radioOn: Boolean = false
        set(value) {
            if( field != value ){
                changedData[ "radioOn" ] = true
            }
            field = value
        }
    var connType: Int = -1
        set(value) {
            if( field != value ){
                changedData[ "connType" ] = true
            }
            field = value
        }
    var historyOn: Int = -1
        set(value) {
            if( field != value ){
                changedData[ "historyOn" ] = true
            }
            field = value
        }
    var wtOn: Boolean? = null
        set(value) {
            if( field != value ){
                changedData[ "wtOn" ] = true
            }
            field = value
        }

    var famKey: String? = null
        set(value) {
            if( field != value ){
                changedData[ "famKey" ] = true
            }
            field = value
        }

    @get:Exclude
    val firstName: String get() = name.split(' ')[0]

    // problem bits that count as significant on Android / iOS
    @get:Exclude
    val hasSignificantIssue: Boolean get() = ( problems and ( if( isAndroid() ) 3987 else 915) ) != 0

    /**
     * Local position only. The uploaded coordinates are lat/lng, which send() copies from here.
     */
    @get:Exclude
    var location: Location? = null

    var gpsCount : Int? = null

    /**
     * The os code defaults to "A", so a member whose os was never set counts as Android.
     */
    @Exclude
    fun isAndroid() = os == "A"
    @Exclude
    fun isIos() = os == "I"

    /**
     * The elvis operator binds tighter than !=, so this is (wtOn ?: true) != false. Null counts as
     * enabled and only an explicit false disables it.
     */
    @Exclude
    fun isWtEnabled() = wtOn ?: true != false

    var problems: Int = 0
        set(value) {
            if( field != value ){
                changedData[ "problems" ] = true
            }
            field = value
        }

    /**
     * Called first on every notifyChanges(), whatever flags are set.
     */
    @get:Exclude
    var watcher: ((m: Member) -> Unit)? = null

    @get:Exclude
    var isSeeked = false

    /**
     * Built from the lat/lng fields. update(JSONObject) writes location instead, so it does not
     * move this value.
     */
    fun latLng() = LatLng( lat, lng )

    @get:Exclude
    private val changedData by lazy {
        // Dirty flags for uploadChanges(): only true entries are uploaded. Entries that start true go out
        // on the first send. Setters for keys not listed here (wtOn, historyOn, famKey) add them
        // when the value first changes.
        hashMapOf(
            "id" to true,
            "name" to false,
            "role" to true,
            "time" to true,
            "acc" to true,
            "lat" to true,
            "lng" to true,
            "phoneNumber" to false,
            "batteryLevel" to true,
            "os" to true,
            "pushId" to false,
            "invisible" to true,
            "problems" to true,
            "silent" to true,
            "radioOn" to true,
            "fcm" to false,
            "connType" to false,
            "notifOn" to true
        )
    }

    /**
     * Acts only for Android members that have an id. Other members get no notification.
     */
    fun disableSilent() {
        if (os == "A" && id != null) {
            PushNotification2(10).send(id!!)
        }
    }

    /**
     * A Member matches another Member or a plain String with the same id. Two members with null
     * ids are equal, which agrees with hashCode returning 0 for them.
     */
    override operator fun equals(other: Any?): Boolean {
        return if (other is Member) {
            id == other.id
        } else if (other is String) {
            id == other
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return id?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "Member(id=$id, name=$name, role=$role, time=$time, lat=$lat, lng=$lng, acc=$acc, phoneNumber=$phoneNumber, batteryLevel=$batteryLevel, famKey=$famKey, os=$os, hasSignificantIssue = $hasSignificantIssue)"
    }

    /**
     * Runs the watcher, then every listener still reachable through its weak reference, which may
     * receive both onMemberMoved and onMemberRenamed for one update.
     */
    private fun notifyChanges(changes: ChangeFlags) : Unit {
        this.watcher?.invoke( this )
        KGL.listeners.forEach {
            val listener = it.get()
            if (listener != null) {
                if (changes.isLocationChanged) {
                    listener.onMemberMoved(this)
                }
                if (changes.isNameChanged) {
                    listener.onMemberRenamed(this)
                }
            }
        }
        // Without a current app the method stops here, after the listeners have already run.
        val theApp = getCurrentGlApp() ?: return
        // A rename of the device's own user does not save the family. Renames of other members do.
        if (changes.isNameChanged && this.id != theApp.userId) {
            theApp.family.save()
        }
    }

    private fun uploadChanges(): Unit {
        // Without an id nothing is sent and the dirty flags stay set, so they go out on a later
        // call.
        if (this.id == null) {
            return
        }
        // Only true entries remain. mapValues then pairs each key with its current field value,
        // and unknown keys map to null.
        val changed = changedData.filter { it.value }
        dbRef.child("/users/" + this.id).updateChildren(changed.mapValues {
            return@mapValues when (it.key) {
                "invisible" -> this.invisible
                "batteryLevel" -> this.batteryLevel
                "famKey" -> this.famKey
                "phoneNumber" -> this.phoneNumber
                "problems" -> this.problems
                "pushId" -> this.pushId
                "silent" -> this.silent
                "connType" -> this.connType
                "id" -> this.id
                "os" -> this.os
                "acc" -> this.acc
                "fcm" -> this.fcm
                "lat" -> this.lat
                "lng" -> this.lng
                "name" -> this.name
                "role" -> this.role
                "time" -> this.time
                "wtOn" -> this.wtOn
                "radioOn" -> this.radioOn
                "historyOn" -> this.historyOn
                "notifOn" -> this.notifOn
                else -> null
            }
        }) { error, _ ->
            if (error == null) {
                // On success every key is reset to false, not only the uploaded ones.
                changedData.keys.forEach { key ->
                    changedData[key] = false
                }
            } else {
                // On failure the flags stay true, so the next send() retries the same keys.
                Log.wtf("FRTDB", error.message)
            }
        }
    }

    fun send(): Unit {
        // Coordinates are shared only when a location exists and the user is visible. Otherwise
        // they are zeroed, which update(Member) on the receiving side reads as "no location".
        @Suppress("DEPRECATION")
        if( location != null && UserData.visible ) {
            location!!.run {
                lat = latitude
                lng = longitude
                acc = accuracy
            }
            // The timestamp is refreshed only on this branch. A hidden user keeps the previous
            // time.
            time = ServerClock.serverTimeMillis()
            getCurrentGlApp()?.let { app ->
                app.getBatteryLevel()?.let {
                    // Stored on app.user rather than on this member.
                    app.user.batteryLevel = it
                }
            }
        } else {
            lat = 0.0
            lng = 0.0
            acc = 0f
        }
        // The following assignments run on every send(), but the setters flag only values that
        // differ, so repeated sends upload just the deltas.
        radioOn = UserData.babyMonitorEnabled
        // A user who does not share the location is uploaded as invisible.
        invisible = !UserData.visible
        problems = Requirement.enabledMask
        // The token can be null, and it is then uploaded as null.
        fcm = FirebaseInstanceId.getInstance().token
        // connType updates only when the KGL instance is still alive and a network is active.
        // Otherwise the previous value is kept.
        KGL.instanceRef?.get()?.let {
            it.connectivityManager.activeNetworkInfo?.let { info ->
                connType = info.type
            }
        }
        // Stored as 1/0. The default -1 means the value was never set by send().
        historyOn = if( UserData.historyEnabled ) 1 else 0
        notifOn = if( UserData.notificationsEnabled ) 1 else 0
        wtOn = UserData.walkieTalkieEnabled
        uploadChanges()
    }

    @Suppress("DEPRECATION")
    @Throws(JSONException::class)
    fun update(loc: JSONObject): Unit {
        // Always flags LOCATION, even when the coordinates equal the old ones. A missing "ts",
        // "lat", "lng" or "acc" throws JSONException before any listener is notified.
        val changes = ChangeFlags()
        time = loc.getLong("ts")
        Log.wtf("Received location", "over data channel $time")
        changes += ChangeFlags.LOCATION
        // Created on first use, so later packets reuse and mutate the same Location object.
        if (location == null) {
            location = Location("geoloc")
        }
        location!!.run {
            latitude = loc.getDouble("lat")
            longitude = loc.getDouble("lng")
        }
        acc = loc.getDouble("acc").toFloat()
        // "gps" and "br" are optional. When absent, the old gpsCount and bearing are cleared to
        // null rather than kept.
        gpsCount = if( loc.has("gps") ) loc.getInt("gps") else null
        bearing = if( loc.has("br") ) loc.getDouble("br").toFloat() else null
        // Listeners are invoked on the UI thread. If there is no current app, no one is notified.
        getCurrentGlApp()?.runOnUiThread {
            notifyChanges(changes)
        }
    }

    @Suppress("DEPRECATION")
    fun update(member: Member): Unit {
        val changes = ChangeFlags()
        // Name changes are the only ones that raise the NAME flag.
        if( member.name != this.name ){
            changes += ChangeFlags.NAME
            this.name = member.name
        }
        this.time = member.time
        // A zero in either coordinate means "no position": lat 51.5 with lng 0.0 clears location.
        // LOCATION is flagged only if a location existed before.
        if (member.lat == 0.0 || member.lng == 0.0) {
            if (this.location != null) {
                changes += ChangeFlags.LOCATION
            }
            this.location = null
        } else if (this.location == null || this.location!!.latitude != member.lat || this.location!!.longitude != member.lng) {
            changes += ChangeFlags.LOCATION
            if (this.location == null) {
                this.location = Location("geoloc")
            }
            this.location!!.run {
                latitude = member.lat
                longitude = member.lng
            }
        }
        // These copies run through the setters, so any differing value becomes dirty for the next
        // uploadChanges().
        this.role = member.role
        this.acc = member.acc
        this.batteryLevel = member.batteryLevel
        this.phoneNumber = member.phoneNumber
        this.os = member.os
        this.invisible = member.invisible
        this.problems = member.problems
        // A null incoming pushId keeps the current one. The cache and save steps run only when the
        // id actually changes.
        member.pushId?.let {
            if (pushId != it) {
                // pushId is assigned before caching and saving, so a NullPointerException thrown by those calls
                // leaves the new id in place.
                try {
                    val family = getCurrentGlApp()?.family
                    this.pushId = it
                    PushIdCache.cacheMember(this)
                    // A fresh pushId marks the member as registered again.
                    unregistered = false
                    family!!.save()
                } catch (e: NullPointerException) {

                }
            }
        }
        this.famKey = member.famKey
        this.silent = member.silent
        this.radioOn = member.radioOn
        // A non-null fcm token is copied and also added to PersistentIds.androidIds, and a null
        // one leaves the old token in place.
        member.fcm?.run {
            this@Member.fcm = this
            PersistentIds.androidIds += this
        }
        this.connType = member.connType
        this.notifOn = member.notifOn
        this.historyOn = member.historyOn
        this.wtOn = member.wtOn
        this.gpsCount = member.gpsCount
        this.bearing = member.bearing
        // pt is handled the same way, feeding PersistentIds.iosIds.
        member.pt?.run {
            this@Member.pt = this
            PersistentIds.iosIds += this
        }
        // Only an explicit false drops this member's walkie-talkie connection, which is looked up
        // by id. A null wtOn leaves it open.
        if( member.wtOn == false ){
            val wtConn = WTCore.getConnections()[id]
            if(wtConn != null){
                wtConn.disconnect()
            }
        }
        // Unlike update(JSONObject), this notifies on the caller's thread.
        notifyChanges(changes)
    }
}
