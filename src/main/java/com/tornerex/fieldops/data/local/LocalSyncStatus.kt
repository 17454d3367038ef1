/*
 * Sync states for local rows, each paired with the lowercase text stored in the database;
 * fromStorageValue maps stored text back by exact match.
 */
package com.tornerex.fieldops.data.local

enum class LocalSyncStatus(val storageValue: String) {
    Pending("pending"),
    Syncing("syncing"),
    Synced("synced"),
    Failed("failed"),
    Conflict("conflict");

    companion object {
        // Unknown stored values fall back to Pending.
        fun fromStorageValue(value: String): LocalSyncStatus =
            entries.firstOrNull { it.storageValue == value } ?: Pending
    }
}
