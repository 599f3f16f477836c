/*
 * Shows an explanation dialog for a location, storage, audio or battery setting, and its single
 * button starts the matching permission request or settings screen. The numeric kind, kept in the
 * fragment arguments, drives every choice: onCreateDialog picks the title and message strings,
 * createDialog builds the layout and asks getIconRes for the animated icon, and the button's click
 * runs requestPermission, then the callback, then dismiss. Kinds 5, 7 and 9 also read argument
 * into their message, so it must be set before the dialog is created. Kinds 3, 6 and anything
 * above 11 have no dialog.
 */
package app.recording

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat

import com.bumptech.glide.Glide

import app.geoloc.R
import app.support.enableGoogleLocationServices

import androidx.appcompat.content.res.AppCompatResources

import org.jetbrains.anko.act
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.ctx
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.wrapContent

import org.jetbrains.anko.sdk27.listeners.onClick

/**
 * Explains a permission or setting to the user; [kind] selects which one.
 */
class PermissionDialogFragment(
    kind: Long = 0L,
    val callback: ((ok: Boolean) -> Unit)? = null
) : DialogFragment() {
    // Kept in the arguments, so that a dialog the system rebuilds with no arguments shows the same.
    init { arguments = Bundle().apply { putLong("seconds", kind) } }
    /**
     * Read from the bundle on each access rather than cached, so it follows whatever value the
     * arguments hold.
     */
    private val kind get() = arguments.getLong("seconds")

    var argument: String
        get() = arguments.getString("argument", "")
        set(value) = arguments.putString("argument", value)
    
    private fun createDialog(@StringRes message: Int, @StringRes title: Int): AlertDialog {
       // Each section below is a 300dp-wide relative layout stacked in a vertical layout, in this
       // order: title, 150dp icon, message, button.
       val builder = AlertDialog.Builder(act, R.style.DialogTransparent)
       val contentview = ctx.verticalLayout {
           background = AppCompatResources.getDrawable(act, R.drawable.bm_choice_dialog_bg)

           val rowHeight = wrapContent

           relativeLayout {
               // A title of 0 leaves this row an empty layout with no text view.
               if (title != 0) {
                   textView {
                       id = R.id.textView16
                       textSize = 26f
                       textColor = Color.BLACK
                       gravity = Gravity.CENTER
                       setText(title)
                   }.lparams(height = wrapContent) {
                       addRule(RelativeLayout.CENTER_IN_PARENT)
                       horizontalMargin = dip(16)
                       topMargin = dip(24)
                   }
               }
           }.lparams(width = dip(300))

           relativeLayout {
               // The icon resource is loaded as an animated GIF, and the request is only bound to
               // the image view once that view exists, below.
               val gifRequest = Glide.with(this)
                   .asGif()
                   .load(getIconRes())

               val iconReference = imageView {
               }.lparams(width = dip(150), height = dip(150)) {
                   addRule(RelativeLayout.CENTER_IN_PARENT)
               }
               gifRequest.into(iconReference)
           }.lparams(width = dip(300), height = dip(150))


            relativeLayout {
               ankoView({ AppCompatTextView(it) }, theme = 0) {
                   // only these dialogs fill the argument into the message
                   if (kind == 5L || kind == 9L || kind == 7L) {
                       // getString substitutes argument into the message's format placeholder; for
                       // kind 7, for example, explanation_watch is filled with it.
                       this.text = getString(message, argument)
                   } else {
                       this.textResource = message
                   }
                   this.textSize = 20f
                   this.gravity = Gravity.CENTER
                   this.textAlignment = View.TEXT_ALIGNMENT_CENTER
                   this.textColor = Color.DKGRAY
               }.lparams(width = dip(300), height = rowHeight) {
                   horizontalMargin = dip(16)
                   addRule(RelativeLayout.CENTER_IN_PARENT)
               }
           }.lparams(width = dip(300), height = rowHeight)

           relativeLayout {
               button {
                   textResource = R.string.explan_ok
                   backgroundResource = R.drawable.activate_btn_bg
                   textSize = 19f
                   // The callback gets true as soon as the request or settings screen is started,
                   // not when the user answers it.
                   onClick {
                       requestPermission()
                       callback?.invoke(true)
                       dismiss()
                   }
                   includeFontPadding = false
               }.lparams(width = matchParent, height = wrapContent) {
                   // Kinds 4, 5, 7, 8 and 9 centre the button; every other kind aligns it to the
                   // right edge.
                   val alignmentRule = when(kind) {
                       5L, 9L, 4L, 7L, 8L -> RelativeLayout.CENTER_HORIZONTAL
                       else -> RelativeLayout.ALIGN_PARENT_RIGHT
                   }
                   addRule(alignmentRule)
                   verticalMargin = dip(24)
                   horizontalMargin = dip(16)
               }
           }.lparams(width = dip(300), height = wrapContent)
       }

        builder.setView(contentview)
        return builder.create()
    }

    @DrawableRes
    private fun getIconRes(): Int {
        // Kinds 4, 5 and 9 share one icon, and any kind without its own case falls back to the
        // battery icon that kind 10 also uses.
        return when (kind) {
            0L -> R.drawable.location
            1L -> R.drawable.location_2
            2L -> R.drawable.storage
            4L, 5L, 9L -> R.drawable.baby_monitor
            7L -> R.drawable.tracking
            8L -> R.drawable.walkie_talkie
            10L -> R.drawable.battery
            11L -> R.drawable.adaptive_battery
            else -> R.drawable.battery
        }
    }

    private fun requestPermission() {
        // Kinds 4, 5, 7 and 9 have no case here, so their button only runs the callback and closes
        // the dialog.
        when(kind) {
            // From Android 10 on, background location is a separate permission, so it is requested
            // together with fine location; older versions get fine location only. Both paths use
            // request code 1.
            0L -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ActivityCompat.requestPermissions(
                    act,
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ),
                    1
                )
            } else {
                ActivityCompat.requestPermissions(
                    act,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    1
                )
            }
            1L -> {
                activity.enableGoogleLocationServices(1)
            }
            // Storage uses the same request code 1 as location, so a result handler cannot tell
            // the two apart by code alone.
            2L -> ActivityCompat.requestPermissions(
                activity, arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ), 1
            )
            10L -> {
                // The battery saver settings action exists from API 22, so on older devices this
                // kind only dismisses.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    activity.startActivity(Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS))
                }
            }
            11L -> {
                activity.startActivity(Intent(Intent.ACTION_POWER_USAGE_SUMMARY))
            }
            8L -> {
                // Runs from API 23 on. The result comes back with request code 25, apart from
                // the code 1 used by the other requests.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity.requestPermissions(
                        arrayOf(Manifest.permission.RECORD_AUDIO),
                        25
                    )
                }
            }
        }
        dismiss()
    }
    
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
       // Each supported kind maps to a message and title string pair; kinds 4, 5 and 9 share the
       // monitor title but differ in message.
       return when (kind) {
            0L -> createDialog(R.string.explanation_loc_perm, R.string.location)

            1L -> createDialog(R.string.explanation_loc_services, R.string.location)

            2L -> createDialog(R.string.explanation_storage_perm, R.string.gallery)

            4L -> createDialog(R.string.baby_monitor_description, R.string.explan_monitor)
            5L -> createDialog(R.string.explanation_enable_baby_monitor, R.string.explan_monitor)
            9L -> createDialog(R.string.explanation_enable_baby_monitor_ios, R.string.explan_monitor)

            7L -> createDialog(R.string.explanation_watch, R.string.explain_tracking)
            8L -> createDialog(R.string.explanation_walkie_talkie, R.string.walkie_talkie)
            10L -> createDialog(R.string.battery_saver_body, R.string.battery_saver_title)
            11L -> createDialog(R.string.issueDescriptionAdaptiveBattery, R.string.issueAdaptiveBattery)
         else -> {
                // Kinds 3, 6, negatives and values above 11 reach this branch, so showing the
                // fragment with one of them throws.
                throw IllegalArgumentException(">_<")
            }
        }
    }

    companion object
}
