package app.support

import android.content.Intent
import android.location.LocationManager
import com.norleren.gl.BackgroundFixture
import com.norleren.gl.backend.user.UserData
import com.norleren.gl.view.acivity.MainActivity
import com.norleren.gl.view.acivity.idleFrames
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class LocationSettingsCheckTest {
    @Test
    fun fixMeTapWithGpsOff_theSettingsCheckFails_theMapScreenStays() {
        ShadowChoreographer.setPaused(true) // the permissions button pulses on every frame
        val kgl = BackgroundFixture.family()
        UserData.permissionsConfirmed = true
        UserData.setupCompleted = true
        shadowOf(kgl.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()

        // The fix-me notice's tap walks the fixes; with GPS off the location settings are checked.
        // Play services are missing here, so the check fails.
        screen.newIntent(Intent(kgl, MainActivity::class.java).putExtra("resolution", true))
        idleFrames()

        assertFalse(screen.get().isFinishing)
    }
}
