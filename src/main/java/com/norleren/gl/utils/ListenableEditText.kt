package com.norleren.gl.utils

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * Custom [AppCompatEditText] that fires a callback when the Android back
 * button dismisses the keyboard.
 */
class ListenableEditText(context: Context, attributeSet: AttributeSet?) :
    AppCompatEditText(context, attributeSet) {

    /**
     * Invoked when the user releases the system back button while this view
     * has focus (typically meaning the soft keyboard is being hidden).
     *
     * Assign to react in the hosting activity/fragment:
     * ```kotlin
     * myEditText.onKeyboardHidden = { Log.d("UI", "Keyboard closed") }
     * ```
     */
    var onKeyboardHidden: (() -> Unit)? = null

    /**
     * Back is handled here, before the IME sees it, so the callback can fire while the soft
     * keyboard is still open.
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // BACK key released → keyboard is being dismissed
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            // Only the release fires the callback, so one back press invokes it once.
            onKeyboardHidden?.invoke()
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
