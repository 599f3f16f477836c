package app.family.sync

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import app.family.BaseMapActivity
import app.support.getKglFromActivity
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.norleren.gl.maps.HistoryPoint
import com.norleren.gl.maps.RouteSegments
import java.util.Calendar

private const val DAY_MILLIS = 24 * 60 * 60 * 1000L

// Pixels across a history point (HistoryPoint.createCircleBitmap).
private const val POINT_DIAMETER = 24

/**
 * Shows the positions [memberId] left on the day of [day] ("/history/<family>/<member>", one child
 * per position, keyed by its time in milliseconds, with lat and lng): a point each, joined by route
 * lines (dashed by the adapters where RouteSegments.shouldSplit parts them), and the camera fitted to them.
 */
fun BaseMapActivity.showHistory(memberId: String, day: Long = System.currentTimeMillis()) {
    val start = Calendar.getInstance().apply {
        timeInMillis = day
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    DatabaseSelector.getReference2().child("/history/${getKglFromActivity().familyKey}/$memberId")
        .addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val map = uniMap ?: return
                val layers = mapLayers ?: return
                layers.clearMapObjects()
                val points = snapshot.children.mapNotNull { child ->
                    val time = child.key?.toLongOrNull() ?: return@mapNotNull null
                    val lat = (child.child("lat").value as? Number)?.toDouble() ?: return@mapNotNull null
                    val lng = (child.child("lng").value as? Number)?.toDouble() ?: return@mapNotNull null
                    if (time < start || time >= start + DAY_MILLIS) null else Triple(time, lat, lng)
                }.sortedBy { it.first }.map { (time, lat, lng) -> map.addMarker(LatLng(lat, lng), time, POINT_DIAMETER) }
                val lines = ArrayList<RouteSegments>()
                points.zipWithNext().forEach { (a, b) -> lines += map.addPolyline(a, b) }
                layers.points = points
                layers.polylines = lines
                layers.tag = memberId
                showExport(true)
                if (points.isNotEmpty()) map.fitCamera(points.map(HistoryPoint::position))
            }

            override fun onCancelled(error: DatabaseError) {}
        })
}

/**
 * Picks the day whose history is shown for the member selected on the map (today by default).
 */
class DatePickerFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val now = Calendar.getInstance()
        return DatePickerDialog(activity, { _, year, month, dayOfMonth ->
            val host = activity as? BaseMapActivity ?: return@DatePickerDialog
            val memberId = host.mapLayers?.tag ?: host.getKglFromActivity().userId
            host.showHistory(memberId, Calendar.getInstance().apply { set(year, month, dayOfMonth) }.timeInMillis)
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
    }
}
