/*
 * Describes a named circular zone by center coordinates and radius, with a compact JSON form used
 * for both identity and storage. toString builds that JSON, and fromString parses it back,
 * returning null on any malformed input. equals and hashCode compare these strings, so zones with
 * the same name, center and radius are equal.
 */
package com.norleren.gl.Containers

import android.location.Location
import app.support.escapeJson
import app.support.logThrowable
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.Exclude
import org.json.JSONObject

class Geozone {

    var name = ""
    var lat = 0.0
    var lng = 0.0
    var radius = 0.0

    /**
     * Excluded from Firebase mapping; both values are computed once on first access, so later
     * changes to lat or lng do not reach center or loc.
     */
    @get:Exclude
    val center: LatLng by lazy { LatLng(lat, lng) }
    @get:Exclude
    val loc: Location by lazy { Location("app.geoloc").apply { latitude = this@Geozone.lat; longitude= this@Geozone.lng } }

    constructor()
    constructor(name: String, center: LatLng, radius: Double) : this() {
        this.name = name
        this.lat = center.latitude
        this.lng = center.longitude
        this.radius = radius
    }

    override fun equals(other: Any?) =  other is Geozone && other.toString() == toString()

    override fun hashCode() = toString().hashCode()

    /**
     * Leaves out the name, unlike toString.
     */
    fun toKey() = "${lat}_${lng}_$radius"

    override fun toString() = "{\"n\":\"${name.escapeJson()}\",\"lat\":$lat,\"lng\":$lng,\"rad\":$radius}"

    companion object {

        fun fromString(s: String): Geozone? {

            return try {

                val json = JSONObject(s)
                val name = json.getString("n")
                val lat = json.getDouble("lat")
                val lng = json.getDouble("lng")
                val rad = json.getDouble("rad")

                Geozone(name, LatLng(lat, lng), rad)
            } catch (e: Exception) { e.logThrowable("Geozone"); null }

        }
    }
}
