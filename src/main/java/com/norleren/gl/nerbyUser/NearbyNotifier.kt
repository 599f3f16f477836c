package com.norleren.gl.nerbyUser

import android.content.Context
import android.content.SharedPreferences
import app.support.getCurrentGlApp

/**
 * Per-member settings of the "member nearby" alert: "dist_<id>" is the alert distance in metres
 * (-1 when off) and "is_dist_<id>" whether the alert is on.
 */
object NearbyNotifier {

    val preferences: SharedPreferences
        get() = getCurrentGlApp()!!.getSharedPreferences("nearby", Context.MODE_PRIVATE)

    /**
     * Stores the alert distance for the member.
     */
    fun setNewDistance(id: String, distance: Float) {
        preferences.edit().putFloat("dist_$id", distance).apply()
    }
}
