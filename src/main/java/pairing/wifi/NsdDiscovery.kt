/*
 * Finds and resolves a DNS-SD service of one fixed type on the local network by wrapping
 * NsdManager's callback listeners in suspending functions. discoverService takes a Wi-Fi multicast
 * lock, starts discovery and suspends until the first found service or a failed start. The caller
 * then passes that result to resolveService to get its resolved details. The lock field is shared
 * across calls, so each discovery keeps its own copy to release.
 */
package pairing.wifi

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import app.geoloc2.getNsdManager
import app.geoloc2.getWifiManager
import app.support.getCurrentGlApp
import pairing.wifi.WifiPairing.Error
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.suspendCancellableCoroutine

internal object NsdDiscovery {

    /**
     * Holds the most recently created lock and is overwritten by each discovery call, which is why
     * the listener releases a local copy instead.
     */
    private var multicastLock: WifiManager.MulticastLock? = null

    /**
     * Creates a new lock on every call rather than reusing one, and requires the current app to be
     * non-null.
     */
    private fun acquireMulticastLock() {
        val wifiManager = getCurrentGlApp()!!.getWifiManager()
        multicastLock = wifiManager.createMulticastLock("neus1")
        multicastLock?.acquire()
    }

    suspend fun discoverService(): NsdServiceInfo = suspendCancellableCoroutine { cont ->
        acquireMulticastLock()
        // This call's own lock, released once its discovery has stopped or failed to start.
        val lock = multicastLock
        val nsdManager = getCurrentGlApp()!!.getNsdManager()

        val discoveryListener = object : NsdManager.DiscoveryListener {
            // Discovery may report several services; only the first one resumes.
            var resumed = false

            override fun onDiscoveryStarted(serviceType: String) {

            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo?) {
                // Stops discovery as soon as a service appears; the stop later arrives as
                // onDiscoveryStopped, which releases the lock.
                nsdManager.stopServiceDiscovery(this)

                if (!resumed) {
                    cont.resume(serviceInfo!!)
                    resumed = true
                }
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo?) {
            }

            override fun onDiscoveryStopped(serviceType: String) { lock?.release() }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                // A failed start leaves nothing to stop: the listener is not registered.
                lock?.release()
                if (!resumed) {
                    cont.resumeWithException(Error(errorCode))
                    resumed = true
                }
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}

        }

        // Cancelling stops discovery, which also leads to onDiscoveryStopped and the lock release.
        cont.invokeOnCancellation {
            nsdManager.stopServiceDiscovery(discoveryListener)
        }

        // Discovery starts only after the listener and the cancellation handler are in place, so
        // no callback can arrive before them.
        nsdManager.discoverServices("_neus-gps-pairing._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener)
    }

    /**
     * Completes once with the resolved info, or with an Error carrying NsdManager's code; unlike
     * discovery it cannot be cancelled.
     */
    suspend fun resolveService(serviceInfo: NsdServiceInfo): NsdServiceInfo = suspendCoroutine { cont ->
        val nsdManager = getCurrentGlApp()!!.getNsdManager()

        nsdManager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
                cont.resumeWithException(Error(errorCode))
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo?) {
                cont.resume(serviceInfo!!)
            }

        })
    }
}
