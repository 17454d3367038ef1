/*
 * Room DAO that inserts media attachment rows and updates their sync state by id.
 */
package com.tornerex.fieldops.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MediaAttachmentDao {
    /**
     * REPLACE means inserting with an existing id overwrites the whole stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: MediaAttachmentEntity)

    @Query("UPDATE media_attachments SET syncStatus = :status, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateSyncStatus(id: String, status: LocalSyncStatus, updatedAt: Long)

    /**
     * Unlike updateSyncStatus, this also writes serverReceivedTime, and passing null clears it.
     */
    @Query("UPDATE media_attachments SET syncStatus = :status, serverReceivedTime = :serverReceivedTime, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateSyncMetadata(
        id: String,
        status: LocalSyncStatus,
        serverReceivedTime: Long?,
        updatedAt: Long,
    )
}
