package com.norleren.gl.maps

import app.map.MapItem
import app.support.distanceBetween

interface RouteSegments: MapItem {

    companion object {
        // Split when the points are over 1000 apart or over ten minutes (in ms) apart
        fun shouldSplit(p1: HistoryPoint, p2: HistoryPoint): Boolean{
            // p2 is taken as the later point. A negative time gap never splits.
            return p1.position.distanceBetween(p2.position)>1000f || p2.time-p1.time>600000L
        }
    }
}
