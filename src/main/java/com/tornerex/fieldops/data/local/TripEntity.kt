/*
 * Defines the Room row for the trips table: one planned trip, scoped to a tenant and its creating
 * user, with schedule, contact plan and sync bookkeeping.
 */
package com.tornerex.fieldops.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A new trip built with defaults starts as draft, risk unknown, Pending sync, with no server
 * receipt or deletion time; default expressions run again on each construction.
 */
@Entity(tableName = "trips")
data class TripEntity(
    @PrimaryKey val id: String = newLocalId(),
    val tenantId: String,
    val createdByUserId: String,
    val tripCode: String,
    val destination: String,
    val purpose: String,
    val expectedDepartureTime: Long,
    val expectedReturnTime: Long,
    val travelMode: String,
    val emergencyContact: String,
    val checkInIntervalMinutes: Int,
    val contactPlan: String,
    val routeNotes: String,
    val riskLevel: String = "unknown",
    val status: String = "draft",
    val syncStatus: LocalSyncStatus = LocalSyncStatus.Pending,
    val serverReceivedTime: Long? = null,
    val deviceTime: Long = nowMillis(),
    val createdAt: Long = nowMillis(),
    val updatedAt: Long = nowMillis(),
    val deletedAt: Long? = null,
)
