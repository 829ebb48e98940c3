/*
 * Keeps a shared mutable woken flag and two Context hooks, where install has an empty body and
 * refuseBinding always returns false.
 */
package dev.melvito.spider

import android.content.Context

internal object DebugHooks {
    var woken: Boolean = false
    fun install(context: Context) {}
    fun refuseBinding(context: Context): Boolean = false
}
