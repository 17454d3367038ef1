/*
 * Single-method interface, so callers can pass a lambda that reports connectivity.
 */
package com.tornerex.fieldops.data.sync

fun interface NetworkMonitor {
    fun isNetworkAvailable(): Boolean
}
