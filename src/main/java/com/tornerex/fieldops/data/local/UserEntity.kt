/*
 * Room row in the users table: one person within a tenant, optionally a team, with local sync
 * state and timestamps.
 */
package com.tornerex.fieldops.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Defaults run at each construction, so a new row starts Pending with a fresh local id.
 */
@Entity(tableName = "users")
data class UserEntity(
    @PrimaryKey val id: String = newLocalId(),
    val tenantId: String,
    val teamId: String? = null,
    val name: String,
    val email: String,
    val phone: String? = null,
    val role: String,
    val userCode: String,
    val syncStatus: LocalSyncStatus = LocalSyncStatus.Pending,
    val serverReceivedTime: Long? = null,
    val deviceTime: Long = nowMillis(),
    val createdAt: Long = nowMillis(),
    val updatedAt: Long = nowMillis(),
    val deletedAt: Long? = null,
)
