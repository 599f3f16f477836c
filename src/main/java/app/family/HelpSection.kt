/*
 * Builds a help section from a JSON object with a required title and rows array, turning each row
 * object into a HelpElementPart in the same order. A missing title, rows or row text throws
 * JSONException.
 */
package app.family

import android.graphics.Typeface
import org.json.JSONObject

class HelpSection(content: JSONObject) {
    val title: String = content.getString("title")
    val rows: Array<HelpElementPart>

    init {
        val jsonRows = content.getJSONArray("rows")

        // create rows
        rows = Array(jsonRows.length()) { i ->
            createRow(jsonRows.getJSONObject(i))
        }
    }

    private fun createRow(jsonObject: JSONObject): HelpElementPart {
        val text = jsonObject.getString("text")
        // An absent expanded_text becomes empty, which makes hasExpandedText false.
        val expandedText = jsonObject.run { if (has("expanded_text")) getString("expanded_text") else  "" }
        val result = HelpElementPart(text, expandedText)

        // Size is read only inside this branch, so a row with size 20 and no font keeps 16; font
        // values other than b or i keep the default typeface.
        if (jsonObject.has("font")) {
            val font = jsonObject.getString("font")
            if (font == "b") {
                result.typeface = Typeface.DEFAULT_BOLD
            } else if (font == "i") {
                result.typeface = Typeface.defaultFromStyle(Typeface.ITALIC)
            }
            if (jsonObject.has("size")) {
                result.textSize = jsonObject.getInt("size")
            }
        }
        return result
    }
}
