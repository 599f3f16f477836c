/*
 * Shows a dialog that names a needed settings change and, through its one button, tries to open
 * the matching system screen. The fragment's arguments must hold an Int under "action" before the
 * dialog is created. That value picks both the hint text and the Intent built on click: 1, 2 and 3
 * each lead to a different screen. Any other value, including a missing key read as -1, shows no
 * hint, and the button only reports and closes. The companion offers a device check for callers
 * and launches an Intent only when some activity resolves it. After each click the callback set
 * through setCallback receives false.
 */
package app.support

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import app.geoloc.R
import com.bumptech.glide.Glide
import androidx.appcompat.content.res.AppCompatResources
import org.jetbrains.anko.*

class XiaomiAutoStartDialog : DialogFragment() {

  companion object XiaomiHelper {
    /**
     * Package name and activity class name, used together as the explicit component for action 2.
     */
    private val powerKeeperComponent = arrayOf("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")

    fun isXiaomi(): Boolean {
      // Any one of three build fields is enough, all compared case-insensitively. FINGERPRINT is
      // matched as a substring, so a device whose brand and manufacturer differ still counts if
      // its fingerprint contains the name.
      return Build.BRAND.equals("xiaomi", ignoreCase = true) ||
          Build.MANUFACTURER.equals("xiaomi", ignoreCase = true) ||
          Build.FINGERPRINT.contains("xiaomi", ignoreCase = true)
    }
    /**
     * Queries with MATCH_DEFAULT_ONLY, which only matches activities accepting CATEGORY_DEFAULT;
     * the click handler adds that category. Returns true after calling startActivity, or false
     * without launching anything when the list is empty.
     */
    private fun startIfResolvable(context: Context, intent: Intent): Boolean
    {
      var successful: Boolean
      val resolves = context.packageManager.queryIntentActivities(
          intent,
          PackageManager.MATCH_DEFAULT_ONLY)
      if (resolves.size > 0)
      {
        context.startActivity(intent)
        successful = true
      }
      else
      {
        successful = false
      }
      return successful
    }
  }

  // Private, so it can only be set through setCallback; it is not saved with the fragment's state.
  private var callback: ((Boolean) -> Unit)? = null

  fun setCallback(callback: ((Boolean) -> Unit)?) {
    this.callback = callback
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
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
        val gif = Glide.with(this).asGif().load(R.drawable.warning_xiaomi)
        val imageView = imageView().lparams(width = dip(150), height = dip(150)) {
          centerInParent()
        }
        gif.into(imageView)
      }.lparams(width = matchParent, height = dip(150))

      // Read once while the views are built, and captured by both the hint and the click handler.
      // arguments must be non-null here, because getInt is called on it directly.
      val action = this@XiaomiAutoStartDialog.arguments.getInt("action", -1)
      textView {
        textResource = R.string.action_needed
        setTextColor(Color.DKGRAY)
        textSize = 20f
        gravity = Gravity.CENTER
        textAlignment = View.TEXT_ALIGNMENT_CENTER
      }.lparams(width = wrapContent, height = wrapContent) {
        horizontalMargin = dip(16)
      }
      textView {
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(Color.DKGRAY)
        textSize = 20f
        gravity = Gravity.CENTER
        textAlignment = View.TEXT_ALIGNMENT_CENTER
        // 0 stands for "no hint", and takeIf drops it so textResource is never set to 0. For
        // example, action 2 shows xiamoi_no_restrictions, while action 7 maps to 0 and leaves the
        // text empty.
        when (action){
          1 -> R.string.huawei_hint_2
          2 -> R.string.xiamoi_no_restrictions
          3 -> R.string.xiamoi_switch
          else -> 0
        }.takeIf { it != 0 }?.let { textResource = it }
      }.lparams(width = wrapContent, height = wrapContent) {
        horizontalMargin = dip(16)
      }

      relativeLayout {
        button {
          textResource = R.string.explan_ok
          backgroundResource = R.drawable.activate_btn_bg
          textSize = 19f

          setOnClickListener {
            val intent = Intent()
            // Declared without a value and assigned only in branch 2; Kotlin accepts this because
            // a val may be assigned once on any path.
            val componentName: ComponentName

            // The default category makes the intent match the MATCH_DEFAULT_ONLY query in
            // startIfResolvable. NEW_TASK lets it start from a non-activity context.
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            when (action)
            {
              1 -> // app details screen
              {
                // Shows the app details screen for a package name written into the code, not one
                // read from the context.
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.parse("package:app.geoloc")
              }
              2 -> // power keeper screen
              {
                // An explicit component, so it resolves only where that package and activity exist
                // on the device.
                componentName = ComponentName(powerKeeperComponent[0], powerKeeperComponent[1])
                intent.component = componentName
                intent.putExtra("package_name", "app.geoloc")
                intent.putExtra("package_label", this@XiaomiAutoStartDialog.getString(R.string.app_name))
              }
              3 -> // autostart screen
              {
                // An implicit custom action; whether anything handles it depends on the device.
                intent.action = "miui.intent.action.OP_AUTO_START"
                intent.putExtra("package_name", "app.geoloc")
                intent.putExtra("package_label", this@XiaomiAutoStartDialog.getString(R.string.app_name))
              }
              else ->
              {
                // For an unknown action, the dialog reports and closes without building or
                // launching an intent.
                this@XiaomiAutoStartDialog.callback?.invoke(false)

                dismiss()
                return@setOnClickListener
              }
            }

            // Uses the fragment's context. When nothing resolves, nothing starts, and the steps
            // below still run.
            XiaomiHelper.startIfResolvable(context, intent)
            // Reports false whether or not a screen was opened.
            this@XiaomiAutoStartDialog.callback?.invoke(false)

            dismiss()
          }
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
}
