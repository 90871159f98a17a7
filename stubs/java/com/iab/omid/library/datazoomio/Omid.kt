/*
 * Stand-in for the Open Measurement SDK (com.iab.omid.library.datazoomio), called members only. It
 * measures nothing: it keeps the state it is told (activation, sessions, the events fired) so that
 * tests and examples can read it.
 */
package com.iab.omid.library.datazoomio

import android.content.Context

object Omid {
    private var active = false
    var lastActivity = 0L
        private set

    @JvmStatic
    fun activate(context: Context) {
        active = true
    }

    @JvmStatic
    fun isActive(): Boolean = active

    @JvmStatic
    fun updateLastActivity() {
        lastActivity = System.currentTimeMillis()
    }
}
