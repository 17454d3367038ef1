/*
 * Summary of one sync run; all counts default to zero and events default to an empty list.
 */
package com.tornerex.fieldops.data.sync

data class SyncRunReport(
    val status: SyncRunStatus,
    val pushed: Int = 0,
    val pulled: Int = 0,
    val failed: Int = 0,
    val conflicted: Int = 0,
    val events: List<SyncRunEvent> = emptyList()
)
