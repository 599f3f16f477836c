package app.map

import com.google.android.gms.maps.model.LatLng
import com.norleren.gl.maps.HistoryPoint
import com.yandex.mapkit.map.PlacemarkMapObject

class PlacemarkMarker(private val point: PlacemarkMapObject) : HistoryPoint {
    /**
     * userData must hold a Long; any other type throws ClassCastException here.
     */
    override fun getTime(): Long = point.userData as Long
    override fun getPosition(): LatLng = point.geometry.toLatLng()
    override fun remove() = point.removeMapObject()
}
