/*
 * Reads and writes rows of the sync_queue table. It offers lookup by id, a listing filtered by
 * status, a full insert or update, and three partial UPDATE queries that change status, error and
 * timestamp columns without touching the rest of the row.
 */
package com.tornerex.fieldops.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface SyncQueueDao {
    @Query("SELECT * FROM sync_queue WHERE id = :id LIMIT 1")
    suspend fun findById(id: String): SyncQueueEntity?

    @Query(
        """
        SELECT * FROM sync_queue
        WHERE status IN (:statuses)
        ORDER BY deviceTime ASC
        """,
    )
    /**
     * Rows come back oldest deviceTime first, so callers handle entries in the order the device
     * recorded them.
     */
    suspend fun listByStatuses(statuses: List<String>): List<SyncQueueEntity>

    /**
     * REPLACE means an insert with an id that already exists overwrites that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: SyncQueueEntity)

    @Update
    suspend fun update(entity: SyncQueueEntity)

    @Query(
        """
        UPDATE sync_queue
        SET
            status = :status,
            serverReceivedTime = :serverReceivedTime,
            attemptCount = :attemptCount,
            lastError = :lastError,
            updatedAt = :updatedAt
        WHERE id = :id
        """,
    )
    /**
     * All five columns are written on each call, so passing null for serverReceivedTime or
     * lastError clears any value stored before.
     */
    suspend fun updateSyncMetadata(
        id: String,
        status: LocalSyncStatus,
        attemptCount: Int,
        serverReceivedTime: Long?,
        updatedAt: Long,
        lastError: String?,
    )

    @Query(
        """
        UPDATE sync_queue
        SET status = :status, updatedAt = :updatedAt, lastError = :error
        WHERE id = :id
        """,
    )
    /**
     * Changes only status, updatedAt and lastError, and leaves attemptCount and serverReceivedTime
     * as they were.
     */
    suspend fun updateStatus(
        id: String,
        status: LocalSyncStatus,
        updatedAt: Long,
        error: String?,
    )

    /**
     * The 'pending' and 'failed' literals must match how LocalSyncStatus values are stored in this
     * column (their storageValue).
     */
    @Query(
        """
        UPDATE sync_queue
        SET status = 'pending', lastError = NULL, updatedAt = :updatedAt
        WHERE status = 'failed'
        """,
    )
    /**
     * Returns how many rows were reset. attemptCount stays unchanged, so earlier attempts are
     * still counted.
     */
    suspend fun retryFailed(updatedAt: Long): Int
}
