package app.billing4

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.geoloc.R
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.norleren.gl.KGL
import com.norleren.gl.OnboardingKit.idleUntil
import com.norleren.gl.view.acivity.MainActivity
import com.norleren.gl.view.acivity.idleFrames
import com.norleren.gl.view.acivity.signedInFamily
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import pairing.wifi.WifiConnection

/** The invite sheet a new family gets on the map screen shows its code as a QR and offers it over Wi-Fi. */
@RunWith(RobolectricTestRunner::class)
class InviteSheetTest {
    private lateinit var sheet: View
    private lateinit var code: String
    private lateinit var app: KGL
    private val nsd get() = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
    private val probe = NsdServiceInfo().apply { serviceName = "Neus GPS Pairing"; serviceType = "_neus-gps-pairing._tcp" }
    private fun offered() = nsd.getRegistrationListener(probe)
    private val joinRequest = JSONObject(mapOf("o" to "j", "n" to "Bob", "p" to "bob", "N" to "Pixel"))

    /** Taps Wi-Fi on, waits for the offer and connects a joiner on this machine's loopback to it. */
    private fun joinerOfANewOffer(): WifiConnection {
        sheet.findViewById<View>(R.id.wifiBtn).performClick()
        idleUntil { offered() != null }
        val port = nsd.getRegisteredServiceInfo(offered())!!.port
        return WifiConnection(NsdServiceInfo().apply { host = InetAddress.getLoopbackAddress(); this.port = port })
    }

    @Before
    fun openTheInvite() {
        ShadowChoreographer.setPaused(true) // frames only when the clock moves: the pulse loops forever
        app = signedInFamily()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isNewFamily", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleFrames()
        sheet = (activity.supportFragmentManager.findFragmentByTag("ModalBottomSheet") as InviteBottomSheet).requireView()
        code = sheet.findViewById<TextView>(R.id.groupCode).text.toString()
    }

    @Test
    fun theQrHoldsTheCodeShown() {
        sheet.findViewById<View>(R.id.qrBtn).performClick()
        assertEquals(View.VISIBLE to View.GONE, sheet.findViewById<View>(R.id.qrLayout).visibility to sheet.findViewById<View>(R.id.codeLayout).visibility)
        val qr = (sheet.findViewById<ImageView>(R.id.qrCode).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(qr.width * qr.height)
        qr.getPixels(pixels, 0, qr.width, 0, 0, qr.width, qr.height)
        // The background is transparent: read it as white paper.
        val paper = pixels.map { if (it ushr 24 == 0) -1 else it }.toIntArray()
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, paper))))
        assertEquals(code, read.text)
    }

    /** A joiner on this machine's loopback finds the offer, reads the code and asks to join; the host then stops and says so. */
    @Test
    fun theWifiHostOffersTheCodeToAJoiner() {
        val joiner = joinerOfANewOffer()
        val offer = runBlocking { joiner.getJson() }!!
        assertEquals(listOf("O", app.user.id, code), listOf(offer.getString("o"), offer.getString("p"), offer.getString("N")))
        runBlocking { joiner.sendJson(joinRequest) }
        idleUntil { offered() == null }
        assertEquals(null, offered())
        idleFrames()
        assertEquals(R.drawable.rounded_image_btn, shadowOf(sheet.findViewById<View>(R.id.wifiBtn).background).createdFromResId)
        joiner.close()
    }

    /** Off and on again while a joiner holds the first session: that session's end leaves the second one on. */
    @Test
    fun anEarlierSessionEndingLeavesTheNewerOneOn() {
        val wifi = sheet.findViewById<View>(R.id.wifiBtn)
        val joiner = joinerOfANewOffer()
        runBlocking { joiner.getJson() }
        wifi.performClick()
        wifi.performClick()
        idleUntil { offered() != null }

        runBlocking { joiner.sendJson(joinRequest) }
        Thread.sleep(300)
        idleFrames()
        assertEquals(R.drawable.active_rounded_btn, shadowOf(wifi.background).createdFromResId)
        wifi.performClick() // and the next tap ends the newer session
        assertEquals(null, offered())
        joiner.close()
    }
}
