// Stand-in for the anko library (not served here): the members this app calls.
@file:JvmName("RecyclerviewV7ViewsKt")
package org.jetbrains.anko.recyclerview.v7

import android.content.Context
import android.view.ViewManager
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.custom.ankoView

@PublishedApi
internal object `$$Anko$Factories$RecyclerviewV7ViewGroup` {
    val RECYCLER_VIEW = { ctx: Context -> _RecyclerView(ctx) }
}

open class _RecyclerView(ctx: Context) : RecyclerView(ctx)

inline fun ViewManager.themedRecyclerView(theme: Int = 0, init: _RecyclerView.() -> Unit): RecyclerView =
    ankoView(`$$Anko$Factories$RecyclerviewV7ViewGroup`.RECYCLER_VIEW, theme) { init() }
