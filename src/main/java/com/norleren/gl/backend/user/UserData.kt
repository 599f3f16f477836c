/*
 * Keeps the app's user settings and identity in SharedPreferences, mostly as Kotpref-delegated
 * properties, each bound to a fixed key with a default. currentUser builds a Member from the
 * stored fields plus the signed-in Firebase uid, and save writes those fields back. The current
 * zone goes through the separate prefs handle, which must be assigned before getZone or setZone
 * runs, and setZone can also send a push. Geozones live in their own "zones" file as delimited
 * strings, and clear wipes that file, "family", the default file and Kotpref's cached values.
 */
package com.norleren.gl.backend.user

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Build.VERSION_CODES
import android.preference.PreferenceManager
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import app.family.sync.PushNotification2
import app.geoloc2.ServerClock
import app.map.MapProvider
import com.google.firebase.auth.FirebaseAuth
import com.chibatching.kotpref.KotprefModel
import com.norleren.gl.Containers.Geozone
import com.norleren.gl.Containers.Member
import com.norleren.gl.KGL
import app.support.getCurrentGlApp
import java.util.HashMap
import java.util.Locale
import java.util.TreeSet

object UserData : KotprefModel() {

    /**
     * Assigned from outside this object, so getZone and setZone throw
     * UninitializedPropertyAccessException until it is set; it holds the "zone" and "lzct" keys.
     */
    lateinit var prefs: SharedPreferences

    var installTime by longPref(0L, "install_time")

    var lastUsedVersion by intPref(0, "last_used_version")

    // Stores the first launch time once and stamps the current version code on every start
    init {
        if (installTime == 0L) {
            installTime = ServerClock.serverTimeMillis()
        }
        lastUsedVersion = 1348
    }

    var motionDetection by booleanPref(true, "detect_motion")

    var visible by booleanPref(true, "share_location")

    var notificationsEnabled by booleanPref(true, "notifications")

    var soundEnabled by booleanPref(true, "sound")

    var vibrationEnabled by booleanPref(true, "vibrate")

    var babyMonitorEnabled by booleanPref(false, "radio")

    var zoomButtonsEnabled by booleanPref(true, "zoomPref")

    var freezeRelative by booleanPref(false, "zoomVol")

    /**
     * The default is true on Lollipop (API 21) and later and false before it; a stored value
     * overrides it.
     */
    var walkieAllOff by booleanPref(Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP, "anim")

    var fixMeNotif by booleanPref(true, "fmn")

    var orientationEnabled by booleanPref(true, "oops")

    /**
     * The default is 100 on Android O (API 26) and later and 500 on older releases.
     */
    var geofenceRadius by intPref(if (Build.VERSION.SDK_INT >= VERSION_CODES.O) 100 else 500, "addUpdatesInterval")

    /**
     * The default comes from the ISO 639-3 language code: "rus" in any case picks the Yandex
     * domain, and any other language, or a null locale, picks Google.
     */
    var mapSource by stringPref(
        if ("rus".equals(Locale.getDefault()?.isO3Language, ignoreCase = true))
            MapProvider.YANDEX.domain else
            MapProvider.GOOGLE.domain,
        "mapsProvider"
    )

    var appHidden by booleanPref(false, "isHidden")

    var popupAnimation by booleanPref(true, "popup_animation")

    var systemSoundsMuted by booleanPref(true, "use_system_sounds")

    var crashReportingEnabled by booleanPref(true, "crashReportsEnabled")

    var historyEnabled by booleanPref(true, "record_history")

    var walkieTalkieEnabled by booleanPref(true, "walkie_talkie_enabled")

    var showAddMember by booleanPref(true, "add_member_btn_visibility")

    var locationServicesOn by booleanPref(true, "gps_was_enabled")

    var walkieTalkieKidPosition by booleanPref(false, "wt_at_left")

    var permissionsConfirmed by booleanPref(false, "firstdkd")

    var setupCompleted by booleanPref(false, "seconddkd")

    var familyKey by nullableStringPref(null, "fk")

    var userRole by booleanPref(false, "r")

    var userName by stringPref("NoName", "name")

    var userPhone by nullableStringPref(null, "pn")

    // No explicit key: the preference is stored under the property name
    var silentMode by intPref(0, "isSilent")

    var showCount by intPref(0, "ppppppp")

    var watchHintShown by booleanPref(false, "watchhint")

    /**
     * With nothing stored, the default is an empty TreeSet, so ids come back in sorted order.
     */
    val ignoredWtMemberIds by stringSetPref("disabledPeers") { TreeSet<String>() }

    var hintShown by booleanPref(false, "walkieWindow")

    var alertCount by intPref(0, "neverShowAlert")

    var graceCount by intPref(0, "graceShowAlert")

    var lastWarningTime by longPref(0L, "graceShown")

    var walkieTalkieSound by booleanPref(true, "walktalksound")

    var isPremium by booleanPref(false, "sfgoijdb")

    var mapTheme by intPref(0, "theme")

    // Read and written by the current screens under these names; no older preference holds them.
    var oldFamily by booleanPref(false, "old_family")

    var needsFamilyCheck by booleanPref(true, "need_family_check")

    var showBmChoice by booleanPref(true, "show_bm_choice")

    var eligible by booleanPref(true, "gift_eligible")

    var showDistance by booleanPref(true, "show_distance")

    var babyMonitorAllowed by booleanPref(false, "bm_allowed")

    var unlimitedMonitor by booleanPref(false, "bm_unlimited")

    var restorePending by booleanPref(true, "restore_pending")

    var extraLayerEnabled by booleanPref(false, "extra_layer")

    var isPaused by booleanPref(false, "paused")

    var fixPending by booleanPref(false, "fix_pending")

    var fixNotified by booleanPref(false, "fix_notified")

    /**
     * For example, API 29 with babyMonitorEnabled gives false, and API 30 with it gives true.
     */
    val permanentServiceNeeded: Boolean get() = Build.VERSION.SDK_INT >= 30 && babyMonitorEnabled

    /** The system lets the app post notifications (the user has not blocked them). */
    val notificationsAllowed: Boolean get() = NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** The member card's list hint bounces during the first [HINT_SHOWS] shows of the card. */
    fun shouldAnimateHint(): Boolean = showCount <= HINT_SHOWS

    /**
     * With the <= check, showCount values 0 through 3 animate the hint and 4 onward do not.
     */
    private const val HINT_SHOWS = 3

    /**
     * Builds a new Member on each call: famKey comes from preferences and id from FirebaseAuth,
     * and the rest only when a uid exists.
     */
    fun currentUser(): Member {
        val user = Member()
        user.famKey = familyKey
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        // With no signed-in user, only famKey is filled in and the other fields keep their
        // Member defaults.
        if (uid == null) {
            return user
        }
        user.id = uid
        user.role = userRole
        user.name = userName
        user.phoneNumber = userPhone
        // The local user is always placed at index 0.
        user.index = 0
        return user
    }

    /**
     * Stores the fields that currentUser reads back; id and index are not kept, since currentUser
     * takes them from auth and a constant.
     */
    fun save(user: Member) {
        familyKey = user.famKey
        userRole = user.role
        userName = user.name
        userPhone = user.phoneNumber
    }

    /**
     * A missing key or a null stored value both come back as an empty string.
     */
    fun getZone(): String = prefs.getString("zone", "")?: ""

    /**
     * Worked case with stored zone "A": setZone("") sends (-1, "A"), and setZone("B") sends (1,
     * "B"). The push is sent only when KGL.enabled is set.
     */
    fun setZone(newZone: String) {
        // Leaving a zone reports the previous zone with -1, entering reports the new one with 1
        if (KGL.enabled) {
            Log.wtf("WTF", "SENDING PUSH DUE TO CHANGED ZONE")
            // The previous zone is read here, before the editor below overwrites the "zone" key.
            PushNotification2(
                if (newZone == "") -1 else 1,
                if (newZone == "") prefs.getString("zone", "")?: "" else newZone
            ).send()
        }
        val ed = prefs.edit()
        ed.putString("zone", newZone)
        // "lzct" records the server time of the latest zone change, whether the zone was entered
        // or left.
        ed.putLong("lzct", ServerClock.serverTimeMillis())
        ed.apply()
        ed.commit()
    }

    /**
     * Wipes the default preferences file, then the "family" and "zones" files, then Kotpref's
     * state.
     */
    fun clear(context: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.clear()
        editor.apply()
        editor.commit()

        context.getSharedPreferences("family", Context.MODE_PRIVATE).edit().clear().apply()
        context.getSharedPreferences("zones", Context.MODE_PRIVATE).edit().clear().apply()

        // Resolves to KotprefModel's no-argument clear rather than this overload, so it does not
        // recurse.
        UserData.clear()
    }

    fun saveZones(zones: HashMap<String, Geozone>) {
        // Throws a NullPointerException if no app instance is available.
        val prefs = getCurrentGlApp()!!.getSharedPreferences("zones", Context.MODE_PRIVATE)
        val ed = prefs.edit()
        // Clearing first makes the file hold exactly the given map, so zones missing from it are
        // removed.
        ed.clear()
        val divider = "///"
        zones.entries.forEach { (id, zone) ->
            ed.putString(id, "${zone.lat}$divider${zone.lng}$divider${zone.radius}$divider${zone.name}")
        }
        ed.apply()
        ed.commit()
    }

    fun loadZones(): HashMap<String, Geozone> {
        val divider = "///"
        val prefs = getCurrentGlApp()!!.getSharedPreferences("zones", Context.MODE_PRIVATE)
        val result = HashMap<String, Geozone>(prefs.all.size)
        // Each value is cast to String, since saveZones writes only strings to this file.
        prefs.all.forEach { (id, zone) ->
            (zone as String).split(divider).apply parts@{
                // Leaves only this entry's block, so a value with fewer than four parts is skipped
                // and the others still load.
                if (size < 4) return@parts
                Pair(
                    id,
                    Geozone().apply {
                        lat = this@parts[0].toDouble()
                        lng = this@parts[1].toDouble()
                        radius = this@parts[2].toDouble()
                        name = this@parts[3]
                    }
                ).apply {
                    // The zone id, which is the preference key, maps to the rebuilt Geozone.
                    result[first] = second
                }
            }
        }
        return result
    }

    // Matches the file name getDefaultSharedPreferences uses, so clear wipes the same file these
    // properties read.
    override val kotprefName: String get() = context.packageName + "_preferences"

}
