// Stand-in for the anko library (not served here): the members this app calls.
@file:JvmName("CardviewV7ViewsKt")
package org.jetbrains.anko.cardview.v7

import android.content.Context
import android.view.ViewManager
import androidx.cardview.widget.CardView
import org.jetbrains.anko.custom.ankoView

@PublishedApi
internal object `$$Anko$Factories$CardviewV7ViewGroup` {
    val CARD_VIEW = { ctx: Context -> _CardView(ctx) }
}

open class _CardView(ctx: Context) : CardView(ctx)

inline fun ViewManager.cardView(init: _CardView.() -> Unit): CardView =
    ankoView(`$$Anko$Factories$CardviewV7ViewGroup`.CARD_VIEW, theme = 0) { init() }
