package sync

import com.norleren.gl.Containers.Geozone

/** Told when a zone of the family is added or changed, and when one is removed. */
interface ZoneListener {
    fun addZone(key: String, zone: Geozone)
    fun removeZone(key: String)
}
