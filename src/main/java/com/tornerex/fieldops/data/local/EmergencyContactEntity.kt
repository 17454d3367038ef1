/*
 * Room row for one emergency contact in emergency_contacts, scoped to a tenant and optionally to a
 * team or a user.
 */
package com.tornerex.fieldops.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Contacts default to organisation scope and Synced status, unlike check-ins, which start Pending.
 * A set deletedAt marks soft deletion, and listByTenant hides such rows.
 */
@Entity(tableName = "emergency_contacts")
data class EmergencyContactEntity(
    @PrimaryKey val id: String = newLocalId(),
    val tenantId: String,
    val scope: String = "organisation",
    val teamId: String? = null,
    val userId: String? = null,
    val name: String,
    val role: String,
    val phone: String,
    val location: String? = null,
    val notes: String? = null,
    val alternatePhone: String? = null,
    val syncStatus: LocalSyncStatus = LocalSyncStatus.Synced,
    val serverReceivedTime: Long? = null,
    val deviceTime: Long = nowMillis(),
    val createdAt: Long = nowMillis(),
    val updatedAt: Long = nowMillis(),
    val deletedAt: Long? = null,
)
