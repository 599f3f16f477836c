/*
 * Drives AnyReceiver with system broadcasts on the shared family fixture, then checks what it
 * wrote to the user's record, which pushes went through the androidPush callable and which service
 * it started. setUp builds the family and registers both push callables before any test runs, so
 * every push is recorded and none has a missing callable. Each receive idles the main looper
 * afterwards, so work the receiver posted has finished before the asserts run.
 */
package com.norleren.gl

import android.content.Intent
import android.location.LocationManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.preference.PreferenceManager
import com.norleren.gl.BackgroundFixture.read
import com.norleren.gl.backend.user.UserData
import com.norleren.gl.service.location.WatchService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class AnyReceiverTest {
    private lateinit var kgl: KGL
    private lateinit var pushes: MutableList<Any?>
    private val receiver = AnyReceiver()

    @Before
    fun setUp() {
        kgl = BackgroundFixture.family()
        pushes = BackgroundFixture.calls("androidPush")
        // iosPush is registered so calls to it are collected, but this class never inspects that
        // list.
        BackgroundFixture.calls("iosPush")
    }

    /**
     * Posts a sticky ACTION_BATTERY_CHANGED with scale 100, so the level is already a percentage:
     * level 12 is expected to be uploaded as 12.
     */
    private fun battery(level: Int, status: Int = BatteryManager.BATTERY_STATUS_DISCHARGING) =
        kgl.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra("level", level).putExtra("scale", 100).putExtra("status", status))

    private fun receive(action: String, intent: Intent = Intent(action)) {
        receiver.onReceive(kgl, intent)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Keeps only the t field of each androidPush payload's data map, so the asserts compare push
     * types in call order.
     */
    private fun pushedTypes() = pushes.map { ((it as Map<*, *>)["data"] as Map<*, *>)["t"] }

    @Test
    fun batteryLow_uploadsTheLevelAndPushesToTheParents_atMostHourly() {
        battery(12)
        receive(Intent.ACTION_BATTERY_LOW)
        // The second low-battery broadcast comes straight after the first, and the expected list
        // holds a single -4, so the repeat must not push.
        receive(Intent.ACTION_BATTERY_LOW)

        assertEquals(12, (read("users/me/batteryLevel") as Number).toInt())
        assertEquals(listOf(-4), pushedTypes())
    }

    @Test
    fun batteryLevel_chargingIsNegative_shutdownPushesOnlyBelowThreePercent() {
        // Charging at 50 is expected to be uploaded as -50, so the sign carries the charging
        // state.
        battery(50, BatteryManager.BATTERY_STATUS_CHARGING)
        receive(Intent.ACTION_SHUTDOWN)
        assertEquals(-50, (read("users/me/batteryLevel") as Number).toInt())
        // At 50 the shutdown broadcast only uploads the level; at 2 it also pushes, so the list
        // holds exactly one -5.
        battery(2)
        receive(Intent.ACTION_SHUTDOWN)

        assertEquals(listOf(-5), pushedTypes())
    }

    @Test
    fun boot_clearsTheStoredZone() {
        // commit writes synchronously, so the zone is stored before the boot broadcast arrives.
        PreferenceManager.getDefaultSharedPreferences(kgl).edit().putString("zone", "Home").commit()
        receive(Intent.ACTION_BOOT_COMPLETED)
        assertEquals("", UserData.getZone())
    }

    @Test
    fun wifiConnecting_restartsTheWatch() {
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        // This first broadcast carries no network info, so the second one, with a connected Wi-Fi
        // info, arrives as a change to connected.
        receive(WifiManager.NETWORK_STATE_CHANGED_ACTION, Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)) // disconnected first
        receive(WifiManager.NETWORK_STATE_CHANGED_ACTION,
            Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info))

        // Only the next started service is read, so WatchService must be the first service these
        // broadcasts start.
        assertEquals(WatchService::class.java.name, shadowOf(kgl).nextStartedService.component!!.className)
    }

    @Test
    fun locationProviderOff_pushesGpsDisabledOnce() {
        // locationServicesOn starts true, so the disabled GPS provider is a change from on to off.
        UserData.locationServicesOn = true
        shadowOf(kgl.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        receive(LocationManager.PROVIDERS_CHANGED_ACTION)
        // The repeated broadcast sees no change, so it must add nothing to the single -3.
        receive(LocationManager.PROVIDERS_CHANGED_ACTION)

        assertEquals(listOf(-3), pushedTypes())
    }

    @Test
    fun ringerSilenced_uploadsSilent() {
        // The ringer mode is set on the shadowed audio service the receiver queries; silent is
        // expected to be uploaded as -1.
        kgl.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_SILENT
        receive(AudioManager.RINGER_MODE_CHANGED_ACTION)

        assertEquals(-1, (read("users/me/silent") as Number).toInt())
    }
}
