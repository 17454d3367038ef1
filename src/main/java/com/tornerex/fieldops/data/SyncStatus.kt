/*
 * Upload states shared by check-in records and sync queue items.
 */
package com.tornerex.fieldops.data

enum class SyncStatus { Pending, Syncing, Synced, Failed, Conflict }
