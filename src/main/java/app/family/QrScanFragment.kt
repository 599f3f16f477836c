/*
 * Scans QR codes with the camera and hands decoded text to the hosting JoinActivity. onViewCreated
 * binds the views and calls startCameraScan, which either starts decoding or hides the scanner and
 * asks for camera permission. A grant comes back through onRequestPermissionsResult and reruns the
 * scan setup. After a read the camera is stopped, and onDestroy stops it as well.
 */
package app.family

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.PointF
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.geoloc.R
import app.support.hasPermission
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.norleren.gl.view.acivity.JoinActivity
import kotlinx.coroutines.delay

class QrScanFragment : Fragment(),QRCodeReaderView.OnQRCodeReadListener {
    private lateinit var qrScanner: QRCodeReaderView
    private lateinit var progressBar: ProgressBar

    private fun startCameraScan() {
        if (requireActivity().hasPermission(Manifest.permission.CAMERA)) {
            qrScanner.setQRDecodingEnabled(true)
            // Refocuses every 1500 ms while scanning.
            qrScanner.setAutofocusInterval(1500L)
            qrScanner.setOnQRCodeReadListener(this)
            qrScanner.setOnClickListener { this.onScannerClick(it) }
            qrScanner.startCamera()
        } else {
            // Without permission the camera is stopped and the scanner hidden behind the progress
            // bar while the request is pending.
            qrScanner.stopCamera()
            with(qrScanner) {
                visibility = View.GONE
            }
            with(progressBar) {
                visibility = View.VISIBLE
            }
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 2346)
        }
    }

    private fun onScannerClick(view: View) {
        (view as QRCodeReaderView).forceAutoFocus()
    }

    override fun onQRCodeRead(text: String?, points: Array<PointF>?) {
        // A read with no text is ignored and scanning continues.
        text ?: return
        (requireActivity() as JoinActivity).joinByCode(text,progressBar)
        // Stopping the camera after the join call ends further reads.
        qrScanner.stopCamera()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_qr_scan, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        qrScanner.stopCamera()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.d("wifi pairing", "onRequestPermissionsResult")
        // Only a grant reruns startCameraScan; after a denial it would ask again at once.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            // The scanner stays hidden while the camera is set up again, then is shown.
            qrScanner.visibility = View.GONE
            startCameraScan()
            qrScanner.visibility = View.VISIBLE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        qrScanner = view.findViewById(R.id.qr_reader)
        progressBar = view.findViewById(R.id.camera_progress)

        startCameraScan()

        // Shows the progress bar for 500 ms before revealing the scanner; the block runs only
        // while the view's lifecycle is at least created.
        viewLifecycleOwner.lifecycleScope.launchWhenCreated {
            progressBar.visibility = View.VISIBLE
            delay(500)
            qrScanner.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
        }
    }
}
