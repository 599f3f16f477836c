/*
 * Drives a home-screen widget end to end. A shadow AppWidgetManager applies partial updates to the
 * shown views, the fixture gives member a1 a position, a recent time and a battery level, and an
 * address is cached for that position. The test sizes a widget and configures it through
 * WidgetConfigurationActivity. It then polls the rendered views until the name label matches,
 * because rendering finishes on other threads. A later database write to the member's record must
 * re-render the same widget.
 */
package app.geoloc.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import app.geoloc.R
import com.norleren.gl.BackgroundFixture
import com.norleren.gl.KGL
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import app.family.sync.DatabaseSelector
import app.geoloc.widget2.AddressCache
import com.google.android.gms.maps.model.LatLng
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowLooper

/** The home screen: it merges a partial update into the views it shows (Robolectric drops partial updates). */
@Implements(AppWidgetManager::class)
class HomeScreenWidgets : ShadowAppWidgetManager() {
    /**
     * reapply writes the partial update's actions onto the view already shown for that widget id,
     * so successive partial updates accumulate instead of replacing each other.
     */
    @Implementation
    protected fun partiallyUpdateAppWidget(appWidgetId: Int, views: RemoteViews) =
        views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId))
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HomeScreenWidgets::class])
class WidgetTest {
    private lateinit var kgl: KGL
    private val manager get() = AppWidgetManager.getInstance(kgl)

    @Before
    fun setUp() {
        kgl = BackgroundFixture.family()
        // The member must exist in the fixture's family, or the !! fails setup. The battery level
        // of -30 is what the test later expects to show as the charging-30 icon.
        kgl.family["a1"]!!.apply {
            location = Location("gps").apply { latitude = 55.75; longitude = 37.61 }
            time = System.currentTimeMillis() - 60_000
            batteryLevel = -30
        }
        // The address known for the position (the device's geocoder has none under Robolectric).
        object : AddressCache() { init { putAddress(LatLng(55.75, 37.61), "Springfield, 1 Main St") } }
    }

    /** The widget's views once a render has hidden the "please wait" label. */
    private fun rendered(id: Int, name: String): View {
        // Makes up to 300 tries 100 ms apart, about 30 s in all. Each try idles the main looper so
        // posted view updates are applied before the label is read.
        repeat(300) {
            ShadowLooper.idleMainLooper()
            val views = shadowOf(manager).getViewFor(id)
            if (views.findViewById<TextView>(R.id.name_label).text == name) return views
            Thread.sleep(100)
        }
        throw AssertionError("the widget was not rendered for $name")
    }

    @Test
    fun configuredWidget_rendersTheMembersSnapshotAddressAndTexts_andFollowsTheRecord() {
        val id = shadowOf(manager).createWidget(WidgetProvider::class.java, R.layout.widget)
        // These option values come back as the last two fields of the saved WidgetConfig, 200 and
        // 150.
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 150)
        })
        val activity = Robolectric.buildActivity(WidgetConfigurationActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        val list = activity.findViewById<ListView>(R.id.members_list)
        (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
            .first { it.findViewById<TextView>(R.id.name_view).text == "Anna Lee" }.performClick()
        // This single zoom-plus tap is what the 400f in the saved WidgetConfig reflects.
        activity.findViewById<Button>(R.id.zoom_plus).performClick()
        shadowOf(activity).clickMenuItem(R.id.save_widget_action)

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(WidgetConfig("a1", 400f, 200, 150), WidgetConfig.load(id))
        val views = rendered(id, "Anna Lee")
        assertEquals("\uD83C\uDFE1 Springfield, 1 Main St", views.findViewById<TextView>(R.id.address_label).text.toString())
        assertEquals(R.drawable.ic_battery_charging_30_black_24dp,
            shadowOf(views.findViewById<ImageView>(R.id.battery_icon).drawable).createdFromResId)

        Thread.sleep(300) // the render frees itself just after its views show (changes during a render are dropped)
        // The new name and battery level of 80 are expected to re-render the same widget id, which
        // rendered() detects through the changed name label.
        DatabaseSelector.getReference2().child("users/a1").setValue(mapOf("name" to "Anna Smith",
            "lat" to 55.75, "lng" to 37.61, "batteryLevel" to 80, "time" to System.currentTimeMillis()))
        assertEquals(R.drawable.ic_battery_80_black_24dp, shadowOf(rendered(id, "Anna Smith")
            .findViewById<ImageView>(R.id.battery_icon).drawable).createdFromResId)
    }
}
