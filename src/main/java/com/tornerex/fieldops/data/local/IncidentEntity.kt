/*
 * Room row for a reported incident keyed by a random UUID string; new rows start Pending, location
 * stays null unless given, and each timestamp default reads the device clock separately.
 */
package com.tornerex.fieldops.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "incidents")
data class IncidentEntity(
    @PrimaryKey val id: String = newLocalId(),
    val tenantId: String,
    val tripId: String,
    val reportedByUserId: String,
    val type: String,
    val severity: String,
    val description: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val gpsAccuracyMeters: Float? = null,
    val syncStatus: LocalSyncStatus = LocalSyncStatus.Pending,
    val serverReceivedTime: Long? = null,
    val deviceTime: Long = nowMillis(),
    val createdAt: Long = nowMillis(),
    val updatedAt: Long = nowMillis(),
)
