package app.geoloc.widget2

import android.graphics.Bitmap
import app.lorlarix.MemberMarker
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

suspend fun MemberMarker.awaitSnapshot(): Bitmap = awaitSnapshotImpl(this)

private suspend fun awaitSnapshotImpl(marker: MemberMarker): Bitmap = suspendCoroutine { continuation ->
    // The callback may fire more than once; only the first bitmap resumes
    var fired = false
    marker.loadMarkerBitmap {
        if (!fired) {
            continuation.resume(it)
        }
        // Set on every call, so later callbacks never resume twice, which would throw.
        fired = true
    }
}
