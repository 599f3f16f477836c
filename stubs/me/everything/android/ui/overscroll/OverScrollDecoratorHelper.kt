// Stand-in for me.everything:overscroll-decor-android (not served here): lists get the platform's
// own over-scroll effect instead of the library's bounce.
package me.everything.android.ui.overscroll

import android.view.View
import androidx.recyclerview.widget.RecyclerView

object OverScrollDecoratorHelper {
    const val ORIENTATION_VERTICAL = 0
    const val ORIENTATION_HORIZONTAL = 1

    @JvmStatic
    fun setUpOverScroll(recyclerView: RecyclerView, orientation: Int) {
        recyclerView.overScrollMode = View.OVER_SCROLL_ALWAYS
    }
}
