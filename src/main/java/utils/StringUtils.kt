package utils

/** Text helpers for server responses. */
object StringUtils {
    /** The JSON object embedded in [text]: from its first '{' to its last '}' (the whole text if there is none). */
    fun extractJson(text: String): String {
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        return if (start >= 0 && end > start) text.substring(start, end + 1) else text
    }
}
