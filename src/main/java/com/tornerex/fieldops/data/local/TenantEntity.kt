/*
 * Room row for a tenant; a non-null deletedAt marks it soft-deleted, which TenantDao.findById
 * filters out.
 */
package com.tornerex.fieldops.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique code index makes an insert with an existing code fail or, under REPLACE, remove the
 * older row.
 */
@Entity(tableName = "tenants", indices = [Index("code", unique = true)])
data class TenantEntity(
    @PrimaryKey val id: String = newLocalId(),
    val code: String,
    val name: String,
    @ColumnInfo(defaultValue = "{}") val policyJson: String = "{}",
    val syncStatus: LocalSyncStatus = LocalSyncStatus.Pending,
    val serverReceivedTime: Long? = null,
    val deviceTime: Long = nowMillis(),
    val createdAt: Long = nowMillis(),
    val updatedAt: Long = nowMillis(),
    val deletedAt: Long? = null,
)
