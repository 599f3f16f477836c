/*
 * Accumulates bit flags through += by OR-ing them into one Int, then reports whether the location
 * or name bit is set.
 */
package com.norleren.gl.Containers

class ChangeFlags(private var changes: Int = 0){
    companion object {
        const val LOCATION = 1
        const val NAME = 4
    }

    val isLocationChanged
        get() = changes and LOCATION != 0
    val isNameChanged : Boolean
        get() = (changes and NAME) != 0

    operator fun plusAssign(flag : Int){
        changes = changes or flag
    }
}
