/*
 * Defines the Room row for one check-in in the check_ins table, tied to a tenant, trip and user,
 * with optional location, battery, delay and note details.
 */
package com.tornerex.fieldops.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * New rows start as LocalSyncStatus.Pending. Each time field left unset gets its own separate
 * nowMillis() call.
 */
@Entity(tableName = "check_ins")
data class CheckInEntity(
    @PrimaryKey val id: String = newLocalId(),
    val tenantId: String,
    val tripId: String,
    val userId: String,
    val timestamp: Long = nowMillis(),
    val status: String,
    val delayReason: String? = null,
    val note: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val gpsAccuracyMeters: Float? = null,
    val batteryLevelPercent: Int? = null,
    val syncStatus: LocalSyncStatus = LocalSyncStatus.Pending,
    val serverReceivedTime: Long? = null,
    val deviceTime: Long = nowMillis(),
    val createdAt: Long = nowMillis(),
    val updatedAt: Long = nowMillis(),
)
