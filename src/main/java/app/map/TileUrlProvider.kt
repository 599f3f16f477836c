/*
 * Builds satellite tile URLs from each tile's x, y and zoom and ignores the given version.
 */
package app.map

import com.yandex.mapkit.TileId
import com.yandex.mapkit.Version
import com.yandex.mapkit.tiles.UrlProvider
import java.util.Locale

class TileUrlProvider : UrlProvider {
    /**
     * Read once at construction, so later locale changes are not seen. For example, "en-US"
     * becomes "en_US".
     */
    private val languageTag = Locale.getDefault().toLanguageTag().replace('-', '_')

    override fun formatUrl(tileId: TileId, version: Version): String =
        "https://core-sat.maps.yandex.net/tiles?l=sat&v=3.941.0" +
            "&x=${tileId.x}&y=${tileId.y}&z=${tileId.z}&lang=$languageTag"
}
