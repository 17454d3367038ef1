/*
 * Supplies the sync clock from the device's wall-clock time, in epoch milliseconds.
 */
package com.tornerex.fieldops.data.sync

object SystemSyncClock : SyncClock {
    override fun nowMillis(): Long = System.currentTimeMillis()
}
