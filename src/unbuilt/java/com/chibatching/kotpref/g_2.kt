/*
 * Static accessor that returns the value held in b_2.a, typed as f_2.
 */
package com.chibatching.kotpref

object g_2 {
    @JvmStatic
    fun a(): f_2 {
        return b_2.a
    }
}
