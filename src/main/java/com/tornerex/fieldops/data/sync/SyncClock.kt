/*
 * A fun interface, so a lambda returning milliseconds can implement it.
 */
package com.tornerex.fieldops.data.sync

fun interface SyncClock {
    fun nowMillis(): Long
}
