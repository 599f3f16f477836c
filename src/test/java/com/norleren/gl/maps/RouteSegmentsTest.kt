/*
 * Tests RouteSegments.shouldSplit, which takes two consecutive history points. Each point is built
 * with its time in ms, from whole minutes, and a fixed longitude of 37.6.
 */
package com.norleren.gl.maps

import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A history route is parted where two points are over 1000 m or over ten minutes apart. */
@RunWith(RobolectricTestRunner::class)
class RouteSegmentsTest {
    private fun point(lat: Double, minute: Long) = object : HistoryPoint {
        override val time = minute * 60_000
        override val position = LatLng(lat, 37.6)
        override fun remove() {}
    }

    @Test
    fun routeIsPartedAtALongJumpOrALongPause() {
        // 0.005° is about 556 m in 9 min, so the route stays whole. 0.02° is about 2.2 km in 1
        // min, so it splits, and the same place 11 min apart also splits.
        assertFalse(RouteSegments.shouldSplit(point(55.75, 0), point(55.755, 9)))
        assertTrue(RouteSegments.shouldSplit(point(55.75, 0), point(55.77, 1)))
        assertTrue(RouteSegments.shouldSplit(point(55.75, 0), point(55.75, 11)))
    }
}
