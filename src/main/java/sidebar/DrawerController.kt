package sidebar

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

/**
 * The map screen's side drawer: BaseMapActivity asks whether it is open and closes it.
 */
class DrawerController(private val layout: DrawerLayout) {

    fun isOpen(): Boolean = layout.isDrawerOpen(GravityCompat.START)

    fun close() {
        layout.closeDrawers()
    }
}
