/*
 * An end-to-end run of Wi-Fi pairing, with the inviter and the joiner meeting on this machine's
 * loopback. The host side, `WifiBroadcast`, creates its server, registers its service and then
 * waits for a join request carrying the code, all on the IO dispatcher so the main looper stays
 * free. The test plays the network's part by calling the shadow NSD manager's discovery and
 * resolve listeners itself. It then accepts the invite on the join screen and checks both sides'
 * results: the host's join request, the family's members, the next screen and the multicast locks.
 */
package app.family

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.billing4.AcceptInviteSheet
import app.geoloc.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.norleren.gl.OnboardingKit
import com.norleren.gl.OnboardingKit.idleUntil
import com.norleren.gl.OnboardingKit.kgl
import com.norleren.gl.OnboardingKit.members
import com.norleren.gl.OnboardingKit.startedClass
import com.norleren.gl.view.acivity.JoinActivity
import com.norleren.gl.view.acivity.LocationPermissionActivity
import java.net.InetAddress
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pairing.wifi.WifiBroadcast

@RunWith(RobolectricTestRunner::class)
class WifiConnectionFragmentTest {
    private val key = "FAMILYKEY00000000001"
    private val type = "_neus-gps-pairing._tcp"

    /** The inviter's side (WifiBroadcast) and the joiner's meet on the loopback. */
    @Test
    fun wifiPairing_joinerAcceptsTheFoundInviterAndJoinsWithItsCode() {
        val uid = OnboardingKit.signedIn("Ann")
        OnboardingKit.family(key, "inviter", code = "482913")
        val host = WifiBroadcast()
        // `GlobalScope` is a delicate coroutines API and must be opted into.
        @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
        val request = GlobalScope.async(Dispatchers.IO) {
            host.createServer()
            host.registerService()
            // Waits for the joiner and returns its request, or null. The test awaits this result
            // at the end.
            host.listenForJoinRequest("482913")
        }
        val nsd = shadowOf(kgl.getSystemService(Context.NSD_SERVICE) as NsdManager)
        // The shadow finds the host's registration by a probe carrying the offered service's name
        // and type.
        val probe = NsdServiceInfo().apply { serviceName = "Neus GPS Pairing"; serviceType = type }
        // The port is known only once the host has registered, so the test waits for that first.
        idleUntil { nsd.getRegistrationListener(probe) != null }
        val offered = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(probe))!!

        val activity = Robolectric.buildActivity(JoinActivity::class.java).setup().get()
        // The nav_profile tab hosts the Wi-Fi join screen that starts discovery.
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_profile
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        idleUntil { nsd.getDiscoveryListeners(type) != null }
        // Service discovery finds the offer and resolves it to the loopback.
        nsd.getDiscoveryListeners(type)!!.single().onServiceFound(offered)
        idleUntil { nsd.getResolveListeners(offered) != null }
        // Resolves to the loopback address and the port the host registered, so the joiner
        // connects to the host's server in this process.
        nsd.getResolveListeners(offered)!!.single().onServiceResolved(NsdServiceInfo().apply {
            serviceName = offered.serviceName; serviceType = type
            this.host = InetAddress.getLoopbackAddress(); port = offered.port
        })
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
        // The invite sheet appears in the fragment's child manager under the tag "dsfsd" once the
        // offer has been read.
        idleUntil { fragment.childFragmentManager.findFragmentByTag("dsfsd")?.view != null }
        val sheet = fragment.childFragmentManager.findFragmentByTag("dsfsd") as AcceptInviteSheet
        // Host and joiner are the same signed-in user here, so the invite names "Ann".
        assertEquals(kgl.getString(R.string.invite_title, "Ann"), sheet.requireView().findViewById<TextView>(R.id.title_invite).text.toString())

        sheet.requireView().findViewById<View>(R.id.accept_invite).performClick()
        // Both sides must finish: the host's wait for the request, and the joiner's move to the
        // next screen.
        idleUntil { request.isCompleted && shadowOf(activity).peekNextStartedActivity() != null }

        val joinRequest = runBlocking { request.await() }!!
        // The host received the joiner's name and user id.
        assertEquals("Ann" to uid, joinRequest.name to joinRequest.id)
        assertEquals(setOf("inviter", uid), members(key))
        assertEquals(LocationPermissionActivity::class.java.name, startedClass(activity))
        joinRequest.noClose()
        // Both sides' multicast locks are released: the host's on close, the joiner's once discovery stopped.
        assertEquals(0, shadowOf(kgl.getSystemService(Context.WIFI_SERVICE) as WifiManager).activeLockCount)
    }
}
