/*
 * Turns widget system broadcasts into refreshes of the stored widget configs. A resize writes the
 * new size into the saved WidgetConfig and then refreshes; a delete removes the saved configs.
 * Every onUpdate, whatever ids it receives, goes through updateAll. updateAll waits one second on
 * a background coroutine, then runs a WidgetUpdater for each stored widget id that still has a
 * config.
 */
package app.geoloc.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import android.util.Log
import app.support.getCurrentGlApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WidgetProvider : AppWidgetProvider() {

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        Log.wtf("WIDGET_PROVIDER", "onAppWidgetOptionsChanged")
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // If the options bundle is null, width and height both fall back to 100.
        val maxHeight = newOptions?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) ?: 100
        val minWidth = newOptions?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) ?: 100
        // A widget with no saved config, such as one that was never configured, is not resized or
        // refreshed.
        val config = WidgetConfig.load(appWidgetId) ?: return
        config.copy(width = minWidth, height = maxHeight).save(appWidgetId)
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        Log.wtf("WIDGET_PROVIDER", "onDeleted")
        if (appWidgetIds == null) return
        appWidgetIds.forEach {
            WidgetConfig.remove(it)
        }

    }

    override fun onDisabled(context: Context?) {
        super.onDisabled(context)
        Log.wtf("WIDGET_PROVIDER", "onDisabled")
    }

    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        Log.wtf("WIDGET_PROVIDER", "onEnabled")
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        Log.wtf("WIDGET_PROVIDER", "onUpdate")
        // The ids passed in are ignored; the refresh covers every stored widget.
        updateAll()
    }

    fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        Log.wtf("WIDGET_PROVIDER", "update $appWidgetId")
        // Returns without drawing if no config is stored; otherwise WidgetUpdater does the
        // rendering.
        val config = WidgetConfig.load(appWidgetId) ?: return
        config.isValid()

        WidgetUpdater(config = config, widgetId = appWidgetId, widgetManager = appWidgetManager, ctx = context).start()
    }

    companion object {
        fun updateAll() {
            val ids = WidgetConfig.getWidgetIds()
            // No coroutine is started when no widgets are stored.
            if (ids.isEmpty()) return
            // A new scope is made on each call and is not tied to any lifecycle. After the
            // one-second delay the whole pass is skipped if getCurrentGlApp returns null.
            CoroutineScope(Dispatchers.Default).launch {
                delay(1000)
                val ctx = getCurrentGlApp() ?: return@launch
                val mgr = AppWidgetManager.getInstance(ctx)
                val provider = WidgetProvider()
                val ctx2 = getCurrentGlApp() ?: return@launch
                ids.forEach { provider.updateWidget(ctx2, mgr, it) }
            }
        }
    }

}
