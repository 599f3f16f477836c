/*
 * GOOGLE and YANDEX each bring their map up inside a BaseMapActivity by inflating their own view
 * stub and assigning activity.uniMap. Only after that do they call activity.initMap, which depends
 * on uniMap being set.
 */
package app.map

import android.view.ViewStub
import app.geoloc.R
import com.norleren.gl.backend.user.UserData
import com.norleren.gl.maps.GoogleMapAdapter
import com.norleren.gl.maps.UnifiedYandex
import com.norleren.gl.view.acivity.MainActivity
import app.family.BaseMapActivity

enum class MapProvider(val domain: String) {
    GOOGLE("google.com") {
        override fun initMap(activity: BaseMapActivity) {
            activity.findViewById<ViewStub>(R.id.google_map_stub).inflate()
            (activity as? MainActivity)?.mapFragment?.getMapAsync {
                activity.uniMap = GoogleMapAdapter(it)
                activity.initMap()
            }
        }
    },
    YANDEX("yandex.ru") {
        override fun initMap(activity: BaseMapActivity) {
            activity.findViewById<ViewStub>(R.id.yandex_map_stub).inflate()
            activity.uniMap = UnifiedYandex(activity)
            activity.initMap()
            activity.setThemeIcon(UserData.mapTheme)
        }
    },
    HUAWEI("huawei.com") {
        override fun initMap(activity: BaseMapActivity) {
            throw NotImplementedError()
        }
    };

    abstract fun initMap(activity: BaseMapActivity)
}
