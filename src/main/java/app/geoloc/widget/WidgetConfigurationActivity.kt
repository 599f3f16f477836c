/*
 * Lets the user configure one home-screen widget by picking a family member and a zoom distance,
 * then saving. The activity first sets RESULT_CANCELED, so any exit before a save leaves the
 * widget unconfigured. Every change replaces settings with a copy. MemberAdapter lists the family
 * members, highlights the one whose id matches settings.userId, and sends clicks to applyMember,
 * which redraws the list. Saving checks the config, stores it under the widget id, refreshes the
 * widgets through WidgetProvider and returns RESULT_OK with that id.
 */
package app.geoloc.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.geoloc.R
import app.lorlarix.MemberMarker
import app.support.getKglFromActivity
import org.jetbrains.anko.backgroundColor
import com.norleren.gl.Containers.Member
import com.norleren.gl.view.acivity.SplashScreen

class WidgetConfigurationActivity : AppCompatActivity() {
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    private val zoomPlusButton by lazy { findViewById<Button>(R.id.zoom_plus) }
    private val zoomMinusButton by lazy { findViewById<Button>(R.id.zoom_minus) }
    private val zoomLabel by lazy { findViewById<TextView>(R.id.zoom_label) }

    private val membersList by lazy { findViewById<ListView>(R.id.members_list) }

    /**
     * These are the starting values; each later change goes through copy(), so any field a copy
     * does not name keeps its value from here.
     */
    private var settings = WidgetConfig("", 300f, 203, 220)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.widget_config_activity)
        setSupportActionBar(findViewById(R.id.widget_config_toolbar))
        // This is set before anything else, so the early return below and a back press both report
        // the widget as not configured.
        setResult(RESULT_CANCELED)
        val kgl = getKglFromActivity()
        // A negative familyStatus sends the user to the splash screen and closes this activity
        // without configuring anything.
        if (kgl.familyStatus < 0) {
            startActivity(Intent(this, SplashScreen::class.java))
            finish()
            return
        }
        // The widget's size options are read only when the launching intent carries an id.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        if (appWidgetId != -1) {
            val options = AppWidgetManager.getInstance(this).getAppWidgetOptions(appWidgetId)
            if (options != null) {
                val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
                val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                Log.wtf("X", "${minWidth}x$maxHeight")
                // The widget's minimum width and maximum height become the config size; for
                // example, a reported 250 by 180 gives width 250 and height 180.
                settings = settings.copy(width = minWidth, height = maxHeight)
            }
        }

        zoomPlusButton.setOnClickListener(this::onZoomIn)
        zoomMinusButton.setOnClickListener(this::onZoomOut)
        membersList.adapter = MemberAdapter(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.widget_config_menu, menu)
        // return true so that the menu pop up is opened
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.save_widget_action -> {
                saveWidget()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun onZoomIn(v: View) {
        // Each tap adds 100 with no upper limit, for example 300 to 400.
        settings = settings.copy(zoom = settings.zoom + 100)
        zoomLabel.text = "${settings.zoom}m"
    }

    private fun onZoomOut(v: View) {
        // Zoom never goes below 300: at 400 one tap gives 300, and later taps return here.
        if (settings.zoom <= 300) return
        settings = settings.copy(zoom = settings.zoom - 100)
        zoomLabel.text = "${settings.zoom}m"
    }

    private fun saveWidget() {
        if (!settings.isValid()) {
            Toast.makeText(this, "Select member to show in widget!", Toast.LENGTH_LONG).show()
            return
        }
        // The config is saved before the provider update, so the refresh can load the new
        // settings.
        settings.save(appWidgetId)
        val mgr = AppWidgetManager.getInstance(this)
        // A provider instance is called directly; its onUpdate refreshes every stored widget, not
        // only this one.
        WidgetProvider().onUpdate(this, mgr, intArrayOf(appWidgetId))
        val intent = Intent()
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun applyMember(member: Member) {
        // The !! throws if the member has no id. invalidateViews then reruns getView so the
        // highlight moves to the new member.
        settings = settings.copy(userId = member.id!!)
        membersList.invalidateViews()
    }

    private class MemberAdapter(private val activity: WidgetConfigurationActivity) :
        ArrayAdapter<Member>(activity, 0, activity.getKglFromActivity().family.members.values.toList()) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            // A missing item gives an empty placeholder view.
            val member = getItem(position) ?: return View(parent.context)

            // A new row is inflated on every call, so each invalidateViews rebuilds all the
            // visible rows.
            val rootView = activity.layoutInflater.inflate(R.layout.widget_config_member_layout, null)

            // The callback goes through runOnUiThread, so the ImageView is set on the main thread
            // whichever thread MemberMarker uses.
            MemberMarker(member.id!!).load({ resultBitmap ->
                activity.runOnUiThread {
                    setAvatar(rootView, resultBitmap)
                }
            })
            rootView.findViewById<TextView>(R.id.name_view).text = member.name
            // The selected member gets the accent colour and every other member gets the dark
            // primary colour.
            rootView.backgroundColor = activity.resources.getColor(if (member.id == activity.settings.userId) R.color.colorAccent else R.color.colorPrimaryDark)
            rootView.setOnClickListener {
                onMemberClicked(member, it)
            }
            return rootView
        }

        private fun setAvatar(rootView: View, drawable: Drawable) {
            rootView.findViewById<ImageView>(R.id.avatar_view).setImageDrawable(drawable)
        }

        private fun onMemberClicked(member: Member, itemView: View) {
            activity.applyMember(member)
        }
    }

}
