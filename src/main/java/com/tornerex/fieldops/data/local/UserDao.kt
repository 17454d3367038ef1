/*
 * Room access to the users table: list a tenant's live users, upsert rows, and record sync results
 * by id.
 */
package com.tornerex.fieldops.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UserDao {
    /**
     * Soft-deleted rows, those with deletedAt set, are skipped; newest first.
     */
    @Query("SELECT * FROM users WHERE tenantId = :tenantId AND deletedAt IS NULL ORDER BY createdAt DESC")
    suspend fun listByTenant(tenantId: String): List<UserEntity>

    /**
     * REPLACE overwrites a row with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: UserEntity)

    /**
     * Changes no row if the id is absent.
     */
    @Query("UPDATE users SET syncStatus = :status, serverReceivedTime = :serverReceivedTime, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateSyncMetadata(
        id: String,
        status: LocalSyncStatus,
        serverReceivedTime: Long?,
        updatedAt: Long,
    )
}
