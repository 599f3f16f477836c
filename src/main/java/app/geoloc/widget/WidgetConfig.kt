/*
 * Stores each widget's settings (member id, zoom, pixel width and height) as a compact JSON string
 * in a private SharedPreferences file, keyed by the widget id as text. save writes through toJson,
 * load reads back through parse, and getUserIds and getWidgetIds scan every stored entry. The
 * preferences file is opened lazily on first use, so getCurrentGlApp must return non-null by then.
 */
package app.geoloc.widget

import android.content.Context
import app.support.getCurrentGlApp
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

data class WidgetConfig(val userId: String, val zoom: Float, val width: Int, val height: Int) : Serializable {
  
  fun isValid(): Boolean {
    // An empty id or a -1 size marks an unset field. Zoom is not checked.
    return userId != "" && width != -1 &&
        height != -1
  }
  
  fun save(widgetId: Int) {
    assert(isValid())
    val json = toJson()
    // commit writes synchronously before returning.
    prefs.edit().putString(widgetId.toString(), json).commit()
  }
  
  companion object {
    private val prefs by lazy {
      getCurrentGlApp()!!.getSharedPreferences("widgets_config", Context.MODE_PRIVATE)
    }
    
    /**
     * Returns null when the text is not JSON or any of the four keys is missing.
     */
    fun parse(str: String): WidgetConfig? {
      return try {
        val json = JSONObject(str)
        WidgetConfig(
          userId = json.getString("u"),
          zoom = json.getDouble("z").toFloat(),
          width = json.getInt("w"),
          height = json.getInt("h")
        )
      }
      catch (e: JSONException) {
        null
      }
    }
    
    fun getUserIds(): Set<String> {
      // Non-string values and unparseable entries are skipped, and members shared by several
      // widgets appear once.
      return prefs.all.values
          .mapNotNull { value -> value as? String }
          .map { WidgetConfig.parse(it) }
          .mapNotNull { it }
          .map { it.userId }
          .toSet()
    }
    
    fun getWidgetIds(): List<Int> {
      // Keys that are not integers are ignored.
      return prefs.all.keys.mapNotNull { it.toIntOrNull() }
    }
    
    fun load(widgetId: Int): WidgetConfig? {
      val json = prefs.getString(widgetId.toString(), null) ?: return null
      return parse(json)
    }
    
    fun remove(widgetId: Int) {
      prefs.edit().remove(widgetId.toString()).commit()
    }
  }
  
  fun toJson(): String {
    return JSONObject().apply {
      put("u", userId)
      put("z", zoom)
      put("w", width)
      put("h", height)
    }.toString()
  }
}
