/*
 * Uses the same write pattern for check_ins: a full insert, then updates to sync fields keyed by
 * id.
 */
package com.tornerex.fieldops.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CheckInDao {
    /**
     * REPLACE overwrites every column of an existing row with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: CheckInEntity)

    /**
     * serverReceivedTime is left as stored.
     */
    @Query("UPDATE check_ins SET syncStatus = :status, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateSyncStatus(id: String, status: LocalSyncStatus, updatedAt: Long)

    /**
     * A null serverReceivedTime is written as NULL. A missing id changes no rows.
     */
    @Query("UPDATE check_ins SET syncStatus = :status, serverReceivedTime = :serverReceivedTime, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateSyncMetadata(id: String, status: LocalSyncStatus, serverReceivedTime: Long?, updatedAt: Long)
}
