/*
 * Wraps a delegate a_2 and forwards its metadata methods a through d unchanged. The body returned
 * by e() is the content, wrapped with callContext, the length from a() and listener.
 */
package app.observable

import ci.m_2

import io.ktor.utils.io.b
import io.ktor.utils.io.h_2

import app.ktor.internal.a

import kotlinx.coroutines.p1_2

import kotlin.coroutines.CoroutineContext

import lg.c_2
import lg.k_2
import lg.v_2

import ng.a_2

/**
 * Wraps outgoing content and reports the progress of reading it to [listener].
 */
class ObservableContent(
    private val delegate: a_2,
    private val callContext: CoroutineContext,
    private val listener: suspend (Long, Long) -> Unit,
) : a_2.c_2() {

    /**
     * This value is built once per instance from whichever a_2 subtype the delegate is. Any other
     * subtype throws m_2.
     */
    private val content: h_2 = when (delegate) {
        is a_2.a_3 -> io.ktor.utils.io.a(delegate.e())
        is a_2.b_2 -> h_2.a_5.a()
        is a_2.c_2 -> delegate.e()
        is a_2.d_2 -> p1_2.b(callContext, true) { delegate.e(b()) }.b()
        else -> throw m_2()
    }

    override fun a(): Long? = delegate.a()

    override fun b(): c_2? = delegate.b()

    override fun c(): k_2 = delegate.c()

    override fun d(): v_2 = delegate.d()

    override fun e(): h_2 = content.a(callContext, a(), listener)
}
