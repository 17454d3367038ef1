/*
 * One app setting per row: a string value stored under a unique key, with its sync state and
 * timestamps.
 */
package com.tornerex.fieldops.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The sync status defaults to Synced.
 */
@Entity(tableName = "app_settings")
data class AppSettingEntity(
    @PrimaryKey val key: String,
    val value: String,
    val syncStatus: LocalSyncStatus = LocalSyncStatus.Synced,
    val serverReceivedTime: Long? = null,
    val deviceTime: Long = nowMillis(),
    val createdAt: Long = nowMillis(),
    val updatedAt: Long = nowMillis(),
)
