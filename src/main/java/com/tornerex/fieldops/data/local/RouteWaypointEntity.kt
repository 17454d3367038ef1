/*
 * Stores the ordered waypoints of a trip as a Room table, each row tied to a tenant and a trip.
 * Deleting a trip also deletes its waypoints through the CASCADE key, while the RESTRICT key
 * blocks deleting a tenant that still has waypoints. The unique index on tripId and sequenceNumber
 * lets each position appear only once per trip.
 */
package com.tornerex.fieldops.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "route_waypoints",
    foreignKeys = [
        ForeignKey(
            entity = TenantEntity::class,
            parentColumns = ["id"],
            childColumns = ["tenantId"],
            onDelete = ForeignKey.RESTRICT,
        ),
        ForeignKey(
            entity = TripEntity::class,
            parentColumns = ["id"],
            childColumns = ["tripId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [
        Index(value = ["tenantId", "tripId"]),
        Index(value = ["tripId", "sequenceNumber"], unique = true),
    ],
)
/**
 * Building a row without id, syncStatus or timestamps gives it a fresh local id, Pending status
 * and the current clock value in deviceTime, createdAt and updatedAt.
 */
data class RouteWaypointEntity(
    @PrimaryKey val id: String = newLocalId(),
    val tenantId: String,
    val tripId: String,
    val sequenceNumber: Int,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val notes: String? = null,
    val syncStatus: LocalSyncStatus = LocalSyncStatus.Pending,
    val serverReceivedTime: Long? = null,
    val deviceTime: Long = nowMillis(),
    val createdAt: Long = nowMillis(),
    val updatedAt: Long = nowMillis(),
    val deletedAt: Long? = null,
)
