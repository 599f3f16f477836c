/*
 * Builds an alert dialog whose content is laid out in code with Anko. The content is a bold title,
 * an animated GIF loaded with Glide, a warning message and one button. Pressing the button maps
 * the device manufacturer to a page name, opens that page with an ACTION_VIEW intent, reports
 * false through callback and dismisses the dialog. The companion object lets callers check first
 * whether the manufacturer is in a fixed set. Nothing here saves callback, so a recreated fragment
 * starts with it null.
 */
package app.support

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import app.geoloc.R
import com.bumptech.glide.Glide
import org.jetbrains.anko.*
import androidx.appcompat.content.res.AppCompatResources

class DontKillMyAppDialog : DialogFragment() {

  /**
   * Receives false when the button is pressed; when null, nobody is notified.
   */
  var callback: ((Boolean) -> Unit)? = null

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // act and ctx are Anko's accessors for the fragment's activity and context; the style resource
    // becomes the builder's theme.
    val builder = AlertDialog.Builder(act, R.style.DialogTransparent)
    val dialog = ctx.verticalLayout {
      background = AppCompatResources.getDrawable(act, R.drawable.bm_choice_dialog_bg)

      relativeLayout {
        textView {
          textResource = R.string.title_history_warning
          setTextSize(26f)
          setTextColor(Color.BLACK)
          gravity = Gravity.CENTER
          typeface = Typeface.DEFAULT_BOLD
        }.lparams {
          centerInParent()
          horizontalMargin = dip(16)
          topMargin = dip(24)
        }
      }.lparams(width = matchParent, height = wrapContent)

      relativeLayout {
        // Glide.with(this) ties the request to the RelativeLayout being built, and asGif asks for
        // an animated decode; loading starts only at into(), once the ImageView exists.
        val gif = Glide.with(this).asGif().load(R.drawable.warning_xiaomi)
        // A fixed 150dp square, centred in a parent whose height is also 150dp, so it fills that
        // row vertically.
        val imageView = imageView().lparams(width = dip(150), height = dip(150)) {
          centerInParent()
        }
        gif.into(imageView)
      }.lparams(width = matchParent, height = dip(150))

      textView {
        textResource = R.string.warning_message
        setTextColor(Color.DKGRAY)
        textSize = 20f
        gravity = Gravity.CENTER
        textAlignment = View.TEXT_ALIGNMENT_CENTER
      }.lparams(width = wrapContent, height = wrapContent) {
        horizontalMargin = dip(16)
      }

      relativeLayout {
        button {
          textResource = R.string.learn_more
          backgroundResource = R.drawable.activate_btn_bg
          textSize = 19f
          typeface = Typeface.DEFAULT_BOLD
          setOnClickListener {
            // Kotlin's lowercase() is locale-invariant, so the page name does not change with the
            // user's language setting.
            val manufacturer = Build.MANUFACTURER.lowercase()
            // Two cases share one page name. The exact value "nokia" gives "hmd-global", and so
            // does any lowercased name containing "hmd", such as "hmd global". Every other name is
            // used as it is, lowercased.
            val page = when {
              manufacturer == "nokia" -> "hmd-global"
              manufacturer.contains("hmd") -> "hmd-global"

              else -> manufacturer
            }
            // The page name is put into the URL path without escaping.
            val url = "https://dontkillmyapp.com/$page?2&app=GeoLocator"
            // Started through the clicked view's context. If no activity handles the URL,
            // startActivity throws, and the callback and dismiss below are not reached.
            it.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            callback?.invoke(false)
            dismiss()
          }
          includeFontPadding = false
        }.lparams(width = matchParent, height = wrapContent) {
          centerHorizontally()
          margin = dip(24)
          horizontalMargin = dip(16)
        }
      }.lparams(width = matchParent, height = wrapContent)
    }
    builder.setView(dialog)

    return builder.create()
  }

  /**
   * Named companion, so callers can write DontKillMyAppDialog.isRestrictedDevice() without an
   * instance.
   */
  companion object ManufacturerHelper {
    //HMD/Nokia, Meizu, Huawei, OnePlus, HTC, Lenovo
    private val restrictedManufacturers = setOf("hmd-global", "nokia", "meizu", "huawei", "oneplus", "htc", "lenovo")
    fun isRestrictedDevice(): Boolean {
      // Passes on an exact match of the lowercased name against the set. It also passes on a
      // case-insensitive "hmd" substring, which catches names with extra words around that part.
      return restrictedManufacturers.contains(Build.MANUFACTURER.lowercase()) || Build.MANUFACTURER.contains("hmd", true)
    }
  }
}
