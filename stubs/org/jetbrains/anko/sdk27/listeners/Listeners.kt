// Stand-in for the anko library (not served here): the members this app calls.
@file:JvmName("Sdk27ListenersListenersKt")
package org.jetbrains.anko.sdk27.listeners

import android.view.View

inline fun View.onClick(noinline l: (v: View?) -> Unit) {
    setOnClickListener(l)
}
