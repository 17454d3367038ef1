/*
 * Inserts audit_events rows, then rewrites their sync fields by id.
 */
package com.tornerex.fieldops.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AuditEventDao {
    /**
     * With REPLACE, inserting an id that already exists overwrites every column of the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: AuditEventEntity)

    /**
     * serverReceivedTime keeps its stored value.
     */
    @Query("UPDATE audit_events SET syncStatus = :status, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateSyncStatus(id: String, status: LocalSyncStatus, updatedAt: Long)

    /**
     * Passing null clears serverReceivedTime. An id with no row updates nothing.
     */
    @Query("UPDATE audit_events SET syncStatus = :status, serverReceivedTime = :serverReceivedTime, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateSyncMetadata(id: String, status: LocalSyncStatus, serverReceivedTime: Long?, updatedAt: Long)
}
