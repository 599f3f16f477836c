package maps

/** The pixel size a map snapshot is rendered at (a widget's width and height). */
data class TargetSize(val width: Int, val height: Int)
