/*
 * Room access to trips: insert or replace, list a tenant's live trips, and three column-level
 * updates that change status and sync fields without rewriting the whole row.
 */
package com.tornerex.fieldops.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TripDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: TripEntity)

    /**
     * Newest first by createdAt; soft-deleted trips are omitted.
     */
    @Query("SELECT * FROM trips WHERE tenantId = :tenantId AND deletedAt IS NULL ORDER BY createdAt DESC")
    suspend fun listByTenant(tenantId: String): List<TripEntity>

    /**
     * The server's status overwrites status unconditionally, so an unsynced local status
     * change is lost.
     */
    @Query("UPDATE trips SET status = :serverStatus, syncStatus = :syncStatus, serverReceivedTime = :serverReceivedTime, updatedAt = :updatedAt WHERE id = :id")
    suspend fun applyServerStatus(
        id: String,
        serverStatus: String,
        syncStatus: LocalSyncStatus,
        serverReceivedTime: Long?,
        updatedAt: Long,
    )

    /**
     * Leaves serverReceivedTime untouched, unlike updateSyncMetadata, which overwrites it even
     * with null.
     */
    @Query("UPDATE trips SET syncStatus = :status, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateSyncStatus(id: String, status: LocalSyncStatus, updatedAt: Long)

    /**
     * Like the other updates here, it ignores deletedAt and silently changes no row when the id is
     * unknown.
     */
    @Query("UPDATE trips SET syncStatus = :status, serverReceivedTime = :serverReceivedTime, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateSyncMetadata(
        id: String,
        status: LocalSyncStatus,
        serverReceivedTime: Long?,
        updatedAt: Long,
    )
}
