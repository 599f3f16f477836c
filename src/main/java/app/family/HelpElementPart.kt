/*
 * Holds one help row's text, optional expanded text, typeface and size.
 */
package app.family

import android.graphics.Typeface

data class HelpElementPart(val text: String, val expandedText: String) {
    var typeface = Typeface.DEFAULT
    var textSize = 16
    val hasExpandedText = expandedText.isNotEmpty()
}
