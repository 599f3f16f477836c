/*
 * Contract for suspending bitmap transforms, each identified by a string key.
 */
package app.imagetransform

import android.graphics.Bitmap
import j2.i_2

interface Transformation {

    val key: String

    suspend fun transform(input: Bitmap, size: i_2): Bitmap
}
