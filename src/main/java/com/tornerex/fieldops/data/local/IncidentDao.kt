/*
 * Room DAO that writes incident rows and later updates their sync state in place by id.
 */
package com.tornerex.fieldops.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface IncidentDao {
    /**
     * With REPLACE, an incident whose id already exists overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: IncidentEntity)

    /**
     * Changes only syncStatus and updatedAt. An id with no matching row updates nothing and raises
     * no error.
     */
    @Query("UPDATE incidents SET syncStatus = :status, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateSyncStatus(id: String, status: LocalSyncStatus, updatedAt: Long)

    /**
     * Works like updateSyncStatus but also sets serverReceivedTime. Passing null clears any stored
     * value.
     */
    @Query("UPDATE incidents SET syncStatus = :status, serverReceivedTime = :serverReceivedTime, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateSyncMetadata(
        id: String,
        status: LocalSyncStatus,
        serverReceivedTime: Long?,
        updatedAt: Long,
    )
}
