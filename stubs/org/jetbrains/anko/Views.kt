// Stand-in for the anko library (not served here): the members this app calls.
@file:JvmName("Sdk27ViewsKt")
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import org.jetbrains.anko.custom.ankoView

// ---- factories (what the inline DSL below compiles to) ----

@PublishedApi
internal object `$$Anko$Factories$Sdk27View` {
    val BUTTON = { ctx: Context -> Button(ctx) }
    val CHECK_BOX = { ctx: Context -> CheckBox(ctx) }
    val EXPANDABLE_LIST_VIEW = { ctx: Context -> ExpandableListView(ctx) }
    val IMAGE_VIEW = { ctx: Context -> ImageView(ctx) }
    val LIST_VIEW = { ctx: Context -> ListView(ctx) }
    val RADIO_BUTTON = { ctx: Context -> RadioButton(ctx) }
    val SEEK_BAR = { ctx: Context -> SeekBar(ctx) }
    val SWITCH = { ctx: Context -> Switch(ctx) }
    val TEXT_VIEW = { ctx: Context -> TextView(ctx) }
    val VIEW = { ctx: Context -> View(ctx) }
}

@PublishedApi
internal object `$$Anko$Factories$Sdk27ViewGroup` {
    val FRAME_LAYOUT = { ctx: Context -> _FrameLayout(ctx) }
    val LINEAR_LAYOUT = { ctx: Context -> _LinearLayout(ctx) }
    val RADIO_GROUP = { ctx: Context -> _RadioGroup(ctx) }
    val RELATIVE_LAYOUT = { ctx: Context -> _RelativeLayout(ctx) }
}

@PublishedApi
internal object `$$Anko$Factories$CustomViews` {
    val VERTICAL_LAYOUT_FACTORY = { ctx: Context ->
        val view = _LinearLayout(ctx)
        view.orientation = LinearLayout.VERTICAL
        view
    }
}

// ---- layouts whose children take typed layout params through lparams ----

open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    inline fun <T : View> T.lparams(
        width: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        init: LinearLayout.LayoutParams.() -> Unit
    ): T {
        val layoutParams = LinearLayout.LayoutParams(width, height)
        layoutParams.init()
        this@lparams.layoutParams = layoutParams
        return this
    }

    inline fun <T : View> T.lparams(
        width: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        height: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    ): T {
        this@lparams.layoutParams = LinearLayout.LayoutParams(width, height)
        return this
    }
}

open class _RelativeLayout(ctx: Context) : RelativeLayout(ctx) {
    inline fun <T : View> T.lparams(
        width: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        init: RelativeLayout.LayoutParams.() -> Unit
    ): T {
        val layoutParams = RelativeLayout.LayoutParams(width, height)
        layoutParams.init()
        this@lparams.layoutParams = layoutParams
        return this
    }

    inline fun <T : View> T.lparams(
        width: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        height: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    ): T {
        this@lparams.layoutParams = RelativeLayout.LayoutParams(width, height)
        return this
    }
}

open class _FrameLayout(ctx: Context) : FrameLayout(ctx) {
    inline fun <T : View> T.lparams(
        width: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        init: FrameLayout.LayoutParams.() -> Unit
    ): T {
        val layoutParams = FrameLayout.LayoutParams(width, height)
        layoutParams.init()
        this@lparams.layoutParams = layoutParams
        return this
    }
}

/**
 * This stub's _RadioGroup has no lparams, unlike anko's, which gives its children
 * RadioGroup.LayoutParams.
 */
open class _RadioGroup(ctx: Context) : RadioGroup(ctx)

// ---- RelativeLayout.LayoutParams rules ----

inline fun RelativeLayout.LayoutParams.rightOf(id: Int) = addRule(RelativeLayout.RIGHT_OF, id)
inline fun RelativeLayout.LayoutParams.alignParentTop() = addRule(RelativeLayout.ALIGN_PARENT_TOP)
inline fun RelativeLayout.LayoutParams.alignParentRight() = addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
inline fun RelativeLayout.LayoutParams.centerHorizontally() = addRule(RelativeLayout.CENTER_HORIZONTAL)
inline fun RelativeLayout.LayoutParams.centerVertically() = addRule(RelativeLayout.CENTER_VERTICAL)
inline fun RelativeLayout.LayoutParams.centerInParent() = addRule(RelativeLayout.CENTER_IN_PARENT)

// ---- views ----

inline fun ViewManager.view(init: View.() -> Unit): View =
    ankoView(`$$Anko$Factories$Sdk27View`.VIEW, theme = 0) { init() }

inline fun ViewManager.button(init: Button.() -> Unit): Button =
    ankoView(`$$Anko$Factories$Sdk27View`.BUTTON, theme = 0) { init() }

inline fun ViewManager.checkBox(init: CheckBox.() -> Unit): CheckBox =
    ankoView(`$$Anko$Factories$Sdk27View`.CHECK_BOX, theme = 0) { init() }

inline fun ViewManager.expandableListView(init: ExpandableListView.() -> Unit): ExpandableListView =
    ankoView(`$$Anko$Factories$Sdk27View`.EXPANDABLE_LIST_VIEW, theme = 0) { init() }

inline fun ViewManager.imageView(): ImageView = imageView {}

inline fun ViewManager.imageView(init: ImageView.() -> Unit): ImageView =
    ankoView(`$$Anko$Factories$Sdk27View`.IMAGE_VIEW, theme = 0) { init() }

inline fun ViewManager.listView(init: ListView.() -> Unit): ListView =
    ankoView(`$$Anko$Factories$Sdk27View`.LIST_VIEW, theme = 0) { init() }

inline fun ViewManager.radioButton(init: RadioButton.() -> Unit): RadioButton =
    ankoView(`$$Anko$Factories$Sdk27View`.RADIO_BUTTON, theme = 0) { init() }

inline fun ViewManager.seekBar(init: SeekBar.() -> Unit): SeekBar =
    ankoView(`$$Anko$Factories$Sdk27View`.SEEK_BAR, theme = 0) { init() }

inline fun ViewManager.switch(init: Switch.() -> Unit): Switch =
    ankoView(`$$Anko$Factories$Sdk27View`.SWITCH, theme = 0) { init() }

inline fun ViewManager.textView(init: TextView.() -> Unit): TextView =
    ankoView(`$$Anko$Factories$Sdk27View`.TEXT_VIEW, theme = 0) { init() }

inline fun ViewManager.textView(text: CharSequence?): TextView =
    ankoView(`$$Anko$Factories$Sdk27View`.TEXT_VIEW, theme = 0) { setText(text) }

// ---- view groups (on a parent, on a Context: no parent, on an Activity: content view) ----

inline fun Context.frameLayout(init: _FrameLayout.() -> Unit): FrameLayout =
    ankoView(`$$Anko$Factories$Sdk27ViewGroup`.FRAME_LAYOUT, theme = 0) { init() }

inline fun Activity.frameLayout(init: _FrameLayout.() -> Unit): FrameLayout =
    ankoView(`$$Anko$Factories$Sdk27ViewGroup`.FRAME_LAYOUT, theme = 0) { init() }

inline fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit): LinearLayout =
    ankoView(`$$Anko$Factories$Sdk27ViewGroup`.LINEAR_LAYOUT, theme = 0) { init() }

inline fun Activity.linearLayout(init: _LinearLayout.() -> Unit): LinearLayout =
    ankoView(`$$Anko$Factories$Sdk27ViewGroup`.LINEAR_LAYOUT, theme = 0) { init() }

inline fun ViewManager.radioGroup(init: _RadioGroup.() -> Unit): RadioGroup =
    ankoView(`$$Anko$Factories$Sdk27ViewGroup`.RADIO_GROUP, theme = 0) { init() }

inline fun ViewManager.relativeLayout(init: _RelativeLayout.() -> Unit): RelativeLayout =
    ankoView(`$$Anko$Factories$Sdk27ViewGroup`.RELATIVE_LAYOUT, theme = 0) { init() }

inline fun Context.relativeLayout(init: _RelativeLayout.() -> Unit): RelativeLayout =
    ankoView(`$$Anko$Factories$Sdk27ViewGroup`.RELATIVE_LAYOUT, theme = 0) { init() }

inline fun Activity.relativeLayout(init: _RelativeLayout.() -> Unit): RelativeLayout =
    ankoView(`$$Anko$Factories$Sdk27ViewGroup`.RELATIVE_LAYOUT, theme = 0) { init() }

inline fun ViewManager.verticalLayout(theme: Int = 0, init: _LinearLayout.() -> Unit): LinearLayout =
    ankoView(`$$Anko$Factories$CustomViews`.VERTICAL_LAYOUT_FACTORY, theme, init)

inline fun Context.verticalLayout(theme: Int = 0, init: _LinearLayout.() -> Unit): LinearLayout =
    ankoView(`$$Anko$Factories$CustomViews`.VERTICAL_LAYOUT_FACTORY, theme, init)

inline fun Activity.verticalLayout(theme: Int = 0, init: _LinearLayout.() -> Unit): LinearLayout =
    ankoView(`$$Anko$Factories$CustomViews`.VERTICAL_LAYOUT_FACTORY, theme, init)
