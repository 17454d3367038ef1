/*
 * Overall result of a sync run, one of three states.
 */
package com.tornerex.fieldops.data.sync

enum class SyncRunStatus {
    Offline,
    Complete,
    Partial
}
