package com.norleren.gl.location

import android.content.Context
import android.location.Location
import app.support.getCurrentGlApp
import app.support.getKglFromContext
import com.norleren.gl.Containers.Geozone
import com.norleren.gl.KGL
import com.norleren.gl.backend.user.UserData
import sync.ZoneListener

/**
 * Watches the user's zones (KGL.zones) and tells the family when a position enters or leaves one.
 * The zone the user is in is kept by UserData.getZone()/setZone(), which sends the push.
 */
object Geofencer : ZoneListener {
    private var registered = false

    /** Starts watching the zones and checks the last position against them. */
    @JvmStatic
    fun register(ctx: Context) {
        val kgl = ctx.getKglFromContext()
        if (!registered) {
            registered = true
            KGL.addZoneWatcher(this)
        }
        kgl.user.location?.let { check(it, ctx) }
    }

    /**
     * Compares [loc] with every zone: inside means within the zone's radius of its centre, or within
     * the user's geofence radius (the settings screen's) when that is larger. A change of the zone
     * the user is in is stored and pushed to the family.
     */
    @JvmStatic
    fun check(loc: Location, ctx: Context) {
        val kgl = ctx.getKglFromContext()
        val zones: List<Geozone> = synchronized(kgl.zones) { kgl.zones.values.toList() }
        // The nearest zone that contains the position wins when zones overlap.
        val inside = zones
            .map { it to loc.distanceTo(it.loc) }
            .filter { (zone, distance) -> distance <= maxOf(zone.radius, UserData.geofenceRadius.toDouble()) }
            .minByOrNull { it.second }
            ?.first
        val newZone = inside?.name ?: ""
        if (newZone != UserData.getZone()) UserData.setZone(newZone)
    }

    /** Checks [loc] again after a setting changed. */
    @JvmStatic
    fun update(loc: Location, ctx: Context) = check(loc, ctx)

    override fun addZone(key: String, zone: Geozone) {
        recheck()
    }

    override fun removeZone(key: String) {
        recheck()
    }

    private fun recheck() {
        val kgl = getCurrentGlApp() ?: return
        kgl.user.location?.let { check(it, kgl) }
    }
}
