/*
 * Renders one home-screen widget for one family member. It draws an OSM map snapshot around the
 * member's location, plus the looked-up address, a battery icon, a marker, the name and a ticking
 * "time ago" label, into RemoteViews and pushes them to AppWidgetManager. start registers the
 * updater per widget id, starts the update service, subscribes to KGL and watches the member's
 * record. Database changes and renames then lead back into updateWidget. A volatile busy flag
 * drops requests while a render coroutine runs, and only the first render replaces the whole
 * widget.
 */
package app.geoloc.widget

import android.appwidget.AppWidgetManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import app.geoloc.R
import app.geoloc.widget2.GoogleGeoCoder
import app.geoloc.widget2.OsmMapSnapshotter
import maps.TargetSize
import app.geoloc.widget2.awaitSnapshot
import app.geoloc2.PendingIntentFlags
import app.family.sync.FamilySync
import app.lorlarix.MemberMarker
import app.support.getCurrentGlApp
import app.support.toLatLng
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.norleren.gl.KGL
import com.norleren.gl.Containers.Member
import com.norleren.gl.view.acivity.SplashScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay

internal class WidgetUpdater(
    private val config: WidgetConfig,
    private val widgetId: Int,
    private val widgetManager: AppWidgetManager,
    private val ctx: Context
) : FamilySync {
  // Takes each change of the member's record into the family, then refreshes from it
  private val listener = object : ValueEventListener {
    override fun onCancelled(error: DatabaseError) {}
    override fun onDataChange(snapshot: DataSnapshot) {
      // A snapshot with no Member value returns without refreshing. The key is assumed non-null.
      kgl?.family?.get(snapshot.key!!)?.update(snapshot.getValue(Member::class.java) ?: return)
      refreshFromCurrent()
    }
  }
  /**
   * It is read on the caller's thread and written from the background coroutine.
   */
  @Volatile private var busy = false
  /**
   * A full update the first time makes every view, including the hidden wait label, get set. Later
   * renders only patch.
   */
  private var isFirstUpdate = true
  /**
   * The setter ignores assignments, and the getter always reads the current app.
   */
  override var kgl: KGL?
    get() = getCurrentGlApp()
    set(value) {}
  override var isLoading: Boolean = false
  
  override val userListener: ValueEventListener get() = listener
  
  override fun onMemberRenamed(member: Member) {
    super.onMemberRenamed(member)
    if(member.id == config.userId) {
      updateWidget(member)
    }
  }
  
  override fun watchMember(id: String) {
    watchUser(id)
  }

  override fun unwatchMember(id: String) {
  }
  
  override fun onMemberAdded(member: Member) {
  }
  
  private fun refreshFromCurrent() {
    // Does nothing if KGL has no instance yet or the member is not in its family.
    KGL.instanceRef?.get()?.family?.get(config.userId)?.let(::updateWidget)
  }
  
  fun updateWidget(member: Member) {
    // The widget keeps its previous content when there is no location.
    if(member.location == null) {
      Log.wtf("WidgetUpdater","null location")
      return
    }
    if (busy) {
      return
    }
    CoroutineScope(Dispatchers.Default).launch {
      busy = true
      try {
        val targetSize = TargetSize(width = config.width, height = config.height)
        val loc = member.location?.toLatLng() ?: LatLng(0.0, 0.0)
        val snapshotter = OsmMapSnapshotter(latLng = loc, metersPerPixel = config.zoom,
            targetSize = targetSize, context = ctx)
        val mapBitmap = snapshotter.createSnapshot()
        val geoCoder  = GoogleGeoCoder(ctx)
        // The label keeps only the emoji when the lookup returns null.
        val address   = "\uD83C\uDFE1 ${geoCoder.lookupAddress(loc) ?: ""}"
  
  
        val remoteViews = RemoteViews("app.geoloc", R.layout.widget).apply {
          setImageViewBitmap(R.id.map_image, mapBitmap)
          setTextViewText(R.id.address_label, address)
          // Negative levels are shown with charging icons
          val batteryIcon = when (member.batteryLevel) {
            in -100 .. -95 -> R.drawable.ic_battery_charging_full_black_24dp
            in -95 .. -85 -> R.drawable.ic_battery_charging_90_black_24dp
            in -85 .. -70 -> R.drawable.ic_battery_charging_80_black_24dp
            in -70 .. -55 -> R.drawable.ic_battery_charging_60_black_24dp
            in -55 .. -40 -> R.drawable.ic_battery_charging_50_black_24dp
            in -40 .. -25 -> R.drawable.ic_battery_charging_30_black_24dp
            in -25 .. -1 -> R.drawable.ic_battery_charging_20_black_24dp
            in 0 .. 15 -> R.drawable.ic_battery_alert_black_24dp
            in 15 .. 24 -> R.drawable.ic_battery_20_black_24dp
            in 25 .. 39 -> R.drawable.ic_battery_30_black_24dp
            in 40 .. 54 -> R.drawable.ic_battery_50_black_24dp
            in 55 .. 69 -> R.drawable.ic_battery_60_black_24dp
            in 70 .. 84 -> R.drawable.ic_battery_80_black_24dp
            in 85 .. 94 -> R.drawable.ic_battery_90_black_24dp
            else -> R.drawable.ic_battery_std_white_24dp
          }
          // The when takes the first matching range, so shared bounds go to the earlier branch.
          // For example, -95 picks full charging and 15 picks the alert icon, while 95 to 100 and
          // anything below -100 get the standard icon.
          setImageViewResource(R.id.battery_icon, batteryIcon)
          // member.id!! throws if the id is null. The catch below logs this and the widget is not
          // updated.
          setImageViewBitmap(R.id.marker_image, MemberMarker(member.id!!).awaitSnapshot())
          setTextViewText(R.id.name_label, member.name)
          // Chronometer base is shifted back by the member's age. If member.time was 60,000 ms ago,
          // the base is 60,000 ms before now, so the label starts at one minute.
          val time = SystemClock.elapsedRealtime() - (System.currentTimeMillis() - member.time)
          setChronometer(R.id.time_label, time, "⏰ %s ago", true)
  
          // Offsetting the request code by the widget id gives each widget its own PendingIntent.
          val launchIntent = PendingIntent.getActivity(ctx, widgetId + 1,
              Intent(ctx, SplashScreen::class.java), PendingIntentFlags.flags())
          setOnClickPendingIntent(R.id.widget_root, launchIntent)
          setViewVisibility(R.id.please_wait, View.GONE)
        }
        if (isFirstUpdate) {
          widgetManager.updateAppWidget(widgetId, remoteViews)
          isFirstUpdate = false
        }
        else {
          widgetManager.partiallyUpdateAppWidget(widgetId, remoteViews)
        }
        Log.wtf("WidgetUpdater","Finished updating ${member.name}")
      }
      catch (e: Exception) {
        // Any failure is only logged, and busy is still cleared after it so later changes can
        // render.
        Log.wtf("WidgetUpdater", e)
      }
      busy = false
    }
  }
  
  fun start() {
    // A repeated start for the same widget id only refreshes the registered updater, and this new
    // instance is neither registered nor subscribed.
    val current = instances[widgetId]
    if (current != null) {
      current.refreshFromCurrent()
      return
    }
    instances[widgetId] = this
    WidgetUpdateService.startUpdate(ctx)
    
    KGL.addListener(this)
    // The configured member's record is watched from now on (its id is in the saved configs).
    watchMember(config.userId)
    
    refreshFromCurrent()
    // A second refresh after five seconds renders the widget if the member was not yet loaded at
    // start.
    CoroutineScope(Dispatchers.Main).launch {
      delay(5000)
      refreshFromCurrent()
    }
  }
  
  companion object {
    /**
     * Holds one updater per widget id. Nothing in this class removes entries.
     */
    private val instances = mutableMapOf<Int, WidgetUpdater>()
  }
}
