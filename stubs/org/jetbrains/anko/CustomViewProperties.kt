// Stand-in for the anko library (not served here): the members this app calls.
package org.jetbrains.anko

import android.graphics.drawable.Drawable
import android.view.View
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.internals.AnkoInternals.NO_GETTER
import kotlin.DeprecationLevel.ERROR

var View.backgroundDrawable: Drawable?
    inline get() = background
    set(value) = setBackground(value)

var View.bottomPadding: Int
    inline get() = paddingBottom
    set(value) = setPadding(paddingLeft, paddingTop, paddingRight, value)

var View.padding: Int
    @Deprecated(NO_GETTER, level = ERROR) get() = AnkoInternals.noGetter()
    set(value) = setPadding(value, value, value, value)
