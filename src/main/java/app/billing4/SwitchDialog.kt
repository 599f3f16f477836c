/*
 * Cancelable dialog with no title and a transparent window background that shows the
 * bm_switch_dialog layout and its toggle.
 */
package app.billing4

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import app.geoloc.R
import com.nightonke.faceofftogglebutton.FaceOffToggleButton

class SwitchDialog(context: Context): Dialog(context, true, DialogInterface.OnCancelListener { it.dismiss() }) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window!!
            .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.bm_switch_dialog)
        // Any change to the toggle sets it straight back to checked, so the user cannot leave it
        // unchecked.
        findViewById<FaceOffToggleButton>(R.id.dialog_switch)
            .setOnCheckedChangeListener { _, _ ->
                findViewById<FaceOffToggleButton>(R.id.dialog_switch)
                    .setCheckedImmediately(true)
            }
    }
}
