package com.norleren.gl.backend

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Build.VERSION_CODES
import android.preference.PreferenceManager
import android.util.Log
import cc.Clock
import com.google.firebase.auth.FirebaseAuth
import com.norleren.gl.Containers.FamilyPrefs
import com.norleren.gl.Containers.Zone
import com.norleren.gl.KGL
import g3.d_2
import xb.MapsProvider
import zb.AppUtils
import java.util.HashMap
import java.util.Locale
import java.util.TreeSet

object UserData : d_2() {

    lateinit var prefs: SharedPreferences

    var installTime by s(0L, "install_time")

    var lastUsedVersion by q(0, "last_used_version")

    // Stores the first launch time once and stamps the current version code on every start
    init {
        if (installTime == 0L) {
            installTime = Clock.now()
        }
        lastUsedVersion = 1348
    }

    var isMotionDetectorEnabled by d(true, "detect_motion")

    var isLocationSharingOn by d(true, "share_location")

    var isNotificationsOn by d(true, "notifications")

    var isSoundOn by d(true, "sound")

    var isVibrateOn by d(true, "vibrate")

    var isRadioOn by d(false, "radio")

    var zoomControls by d(true, "zoomPref")

    var zoomVolume by d(false, "zoomVol")

    var animationEnabled by d(Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP, "anim")

    var fixMeNotif by d(true, "fmn")

    var oopsEnabled by d(true, "oops")

    var addUpdatesInterval by q(if (Build.VERSION.SDK_INT >= VERSION_CODES.O) 100 else 500, "addUpdatesInterval")

    /**
     * The default is Yandex only when the device language's ISO 639-2 code is "rus"; every other
     * locale gets Google.
     */
    var mapsProvider by w(
        if ("rus".equals(Locale.getDefault()?.isO3Language, ignoreCase = true))
            MapsProvider.YANDEX.id else
            MapsProvider.GOOGLE.id,
        "mapsProvider"
    )

    var appHidden by d(false, "isHidden")

    var popupAnimation by d(true, "popup_animation")

    var useSystemSounds by d(true, "use_system_sounds")

    var crashReportingEnabled by d(true, "crashReportsEnabled")

    var recordHistory by d(true, "record_history")

    var wtEnabled by d(true, "walkie_talkie_enabled")

    var plusBtnEnabled by d(true, "add_member_btn_visibility")

    var gpsWasEnabled by d(true, "gps_was_enabled")

    var isWtAtLeft by d(false, "wt_at_left")

    var firstDkdShown by d(false, "firstdkd")

    var secondDkdShown by d(false, "seconddkd")

    var familyKey by u(null, "fk")

    var userRole by d(false, "r")

    var userName by w("NoName", "name")

    var userPhone by u(null, "pn")

    // No explicit key: the preference is stored under the property name
    var isSilent by q(0)

    var popupOpenCounter by q(0, "ppppppp")

    var watchHintShown by d(false, "watchhint")

    val disabledPeers by z("disabledPeers") { TreeSet<String>() }

    var wtWindowShown by d(false, "walkieWindow")

    var neverShowSubscriptionAlert by q(0, "neverShowAlert")

    var graceSubscriptionAlert by q(0, "graceShowAlert")

    var graceLastTimeShown by s(0L, "graceShown")

    var wtSound by d(true, "walktalksound")

    var premiumPersisted by d(false, "sfgoijdb")

    var theme by q(0, "theme")

    /**
     * API 30 is Android 11, so below it the stored radio flag is ignored.
     */
    fun isRadioOnAndroid11Plus(): Boolean = Build.VERSION.SDK_INT >= 30 && isRadioOn

    fun getCurrentUser(): FamilyPrefs {
        val user = FamilyPrefs()
        user.famKey = familyKey
        val firUser = FirebaseAuth.getInstance().currentUser
        val uid = firUser?.t0()
        // With no signed-in user, only famKey is filled in and the other fields keep their
        // FamilyPrefs defaults.
        if (uid == null) {
            return user
        }
        user.id = uid
        user.role = userRole
        user.name = userName
        user.phoneNumber = userPhone
        user.i = 0
        return user
    }

    fun applyUser(user: FamilyPrefs) {
        familyKey = user.famKey
        userRole = user.role
        userName = user.name
        userPhone = user.phoneNumber
    }

    fun getZone(): String = prefs.getString("zone", "")?: ""

    fun setZone(newZone: String) {
        // Leaving a zone reports the previous zone with -1, entering reports the new one with 1
        if (KGL.isActive()) {
            Log.wtf("WTF", "SENDING PUSH DUE TO CHANGED ZONE")
            // The old zone is read from prefs before the new one is written below, so this push
            // must come first.
            PushMessage(
                if (newZone == "") -1 else 1,
                if (newZone == "") prefs.getString("zone", "")?: "" else newZone
            ).send()
        }
        val ed = prefs.edit()
        ed.putString("zone", newZone)
        val tsLong = Clock.now()
        // Records when the zone last changed, including when it was left with an empty string.
        ed.putLong("lzct", tsLong)
        ed.apply()
        ed.commit()
    }

    fun clearPreferences(context: Context) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        editor.clear()
        editor.apply()
        editor.commit()

        // The family and zone files are separate from the default preferences, so each has to be
        // cleared on its own.
        context.getSharedPreferences("family", Context.MODE_PRIVATE).edit().clear().apply()
        context.getSharedPreferences("zones", Context.MODE_PRIVATE).edit().clear().apply()

        UserData.e()
    }

    fun saveZones(zones: HashMap<String, Zone>) {
        val prefs = AppUtils.tryGetKGL()!!.getSharedPreferences("zones", Context.MODE_PRIVATE)
        val ed = prefs.edit()
        // Clearing first makes the "zones" file hold exactly the given map, so zones missing from
        // it are removed and an empty map empties the file.
        ed.clear()
        val divider = "///"
        zones.entries.forEach { (id, zone) ->
            ed.putString(id, "${zone.lat}$divider${zone.lng}$divider${zone.radius}$divider${zone.name}")
        }
        ed.apply()
        ed.commit()
    }

    fun loadZones(): HashMap<String, Zone> {
        val divider = "///"
        val prefs = AppUtils.tryGetKGL()!!.getSharedPreferences("zones", Context.MODE_PRIVATE)
        val result = HashMap<String, Zone>(prefs.all.size)
        // Each stored value must read lat///lng///radius///name. Entries with fewer than four
        // parts are skipped. A name that itself contains "///" keeps only its first segment. A
        // non-numeric coordinate or radius throws NumberFormatException, and a non-string value
        // fails the cast. Example: "55.7///37.6///150.0///Home" gives lat 55.7, lng 37.6, radius
        // 150.0, name "Home".
        prefs.all.forEach { (id, zone) ->
            (zone as String).split(divider).apply parts@{
                if (size < 4) return@parts
                Pair(
                    id,
                    Zone().apply {
                        lat = this@parts[0].toDouble()
                        lng = this@parts[1].toDouble()
                        radius = this@parts[2].toDouble()
                        name = this@parts[3]
                    }
                ).apply {
                    result[first] = second
                }
            }
        }
        return result
    }

    override fun l(): String {
        // Matches the file name getDefaultSharedPreferences uses, so clearPreferences wipes the
        // same file these properties read.
        return h().packageName + "_preferences"
    }

}
