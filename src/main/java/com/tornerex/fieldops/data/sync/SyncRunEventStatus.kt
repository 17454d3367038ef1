/*
 * The four outcomes that a single SyncRunEvent can carry.
 */
package com.tornerex.fieldops.data.sync

enum class SyncRunEventStatus {
    Synced,
    Duplicate,
    Failed,
    Conflict
}
