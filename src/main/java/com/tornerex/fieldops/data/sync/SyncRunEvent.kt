/*
 * Outcome for one entity in a sync run; the message defaults to null.
 */
package com.tornerex.fieldops.data.sync

data class SyncRunEvent(
    val entityId: String,
    val status: SyncRunEventStatus,
    val message: String? = null
)
