/*
 * Checks the join screen's QR tab. A scanned family code joins the family and moves on to location
 * permission, text that is no code gets the wrong-code message without any recorded call, and a
 * denied camera is not requested again straight away. `openQrTab()` selects the tab and returns
 * the `QrScanFragment` it shows. `showQr()` draws text as a QR code and feeds it to the reader as
 * a camera frame.
 */
package app.family

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import app.geoloc.R
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.norleren.gl.OnboardingKit
import com.norleren.gl.OnboardingKit.idleUntil
import com.norleren.gl.OnboardingKit.kgl
import com.norleren.gl.OnboardingKit.members
import com.norleren.gl.OnboardingKit.startedClass
import com.norleren.gl.OnboardingKit.texts
import com.norleren.gl.view.acivity.JoinActivity
import com.norleren.gl.view.acivity.LocationPermissionActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class QrScanFragmentTest {
    private val key = "FAMILYKEY00000000001"

    private fun openQrTab(): Pair<JoinActivity, QrScanFragment> {
        val activity = Robolectric.buildActivity(JoinActivity::class.java).setup().get()
        // Selecting nav_settings is what shows the QR scanner in fragment_container.
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_settings
        OnboardingKit.idle()
        return activity to activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as QrScanFragment
    }

    /** Feeds the scanner a camera frame (Y plane first) showing [text] as a QR code. */
    private fun showQr(fragment: QrScanFragment, text: String) {
        val size = 200
        val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // A YUV frame takes 1.5 bytes per pixel: 200 × 200 = 40,000 luminance bytes, then 20,000
        // more, 60,000 in all. Byte i is column i % size and row i / size. A dark module becomes 0
        // and everything else -1, the byte 0xFF, which is full brightness.
        val frame = ByteArray(size * size * 3 / 2) { i -> if (i < size * size && qr[i % size, i / size]) 0 else -1 }
        val camera = Camera.open()
        // The preview size tells the reader how to lay the 200 × 200 frame out.
        camera.parameters = camera.parameters.apply { setPreviewSize(size, size) }
        // Hands the frame to the reader directly, as the camera would.
        fragment.requireView().findViewById<QRCodeReaderView>(R.id.qr_reader).onPreviewFrame(frame, camera)
    }

    @Test
    fun scannedCode_joinsTheFamily() {
        val uid = OnboardingKit.signedIn()
        // The family's code matches the one the QR will carry.
        OnboardingKit.family(key, "inviter", code = "482913")
        shadowOf(kgl).grantPermissions(Manifest.permission.CAMERA)
        val (activity, fragment) = openQrTab()

        showQr(fragment, "482913")
        // Joining is done once the next screen has been started.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }

        // The scanner joined the signed-in user to the inviter's family.
        assertEquals(setOf("inviter", uid), members(key))
        assertEquals(LocationPermissionActivity::class.java.name, startedClass(activity))
    }

    @Test
    fun scannedTextThatIsNoCode_isRefusedWithTheWrongCodeMessage() {
        OnboardingKit.signedIn()
        shadowOf(kgl).grantPermissions(Manifest.permission.CAMERA)
        val (activity, fragment) = openQrTab()
        val wrongCode = kgl.getString(R.string.wrong_code)

        showQr(fragment, "ABCDEFG")
        // Text that is no family code only shows wrong_code.
        idleUntil { wrongCode in texts(activity) }

        assertTrue(wrongCode in texts(activity))
        // No call is recorded in `OnboardingKit.calls`, so nothing was sent for the refused text.
        assertEquals(emptyList<String>(), OnboardingKit.calls)
    }

    @Test
    fun cameraDenied_isNotAskedAgainAtOnce() {
        OnboardingKit.signedIn()
        val (activity, fragment) = openQrTab()
        // Opening the tab without the camera permission requests it once.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions.single())

        fragment.onRequestPermissionsResult(2346, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))

        // Still the same request object after the denial, so no new request was made.
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
    }
}
