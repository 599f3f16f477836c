/*
 * Declares a bodiless content singleton whose contentLength() returns 0 rather than null.
 */
package app.ktor.internal

import app.content.Content

internal object /**
		 * Empty (zero-length) content
		 */
EmptyContent : Content.NoBody() {

	override fun contentLength(): Long? = contentLength

	override fun toString(): String = "EmptyContent"

	private val contentLength: Long = 0L


}
