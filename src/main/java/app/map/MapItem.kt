package app.map

/**
 * An object drawn on the map (history point, route segment, zone flag, marker, arrow) that can be
 * taken off it again.
 */
interface MapItem {
    fun remove()
}
