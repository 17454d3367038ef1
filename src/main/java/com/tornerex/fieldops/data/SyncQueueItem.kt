/*
 * One upload item shown in the sync queue, with its title, detail and status.
 */
package com.tornerex.fieldops.data

data class SyncQueueItem(val title: String, val detail: String, val status: SyncStatus)
