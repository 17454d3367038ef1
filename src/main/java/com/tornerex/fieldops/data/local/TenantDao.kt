/*
 * Room access to the tenants table: insert or replace, fetch a live tenant by id, and overwrite
 * its sync fields.
 */
package com.tornerex.fieldops.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TenantDao {
    /**
     * REPLACE deletes any row clashing on id or on the unique code, then inserts this one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: TenantEntity)

    @Query("SELECT * FROM tenants WHERE id = :id AND deletedAt IS NULL LIMIT 1")
    suspend fun findById(id: String): TenantEntity?

    @Query("UPDATE tenants SET syncStatus = :status, serverReceivedTime = :serverReceivedTime, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateSyncMetadata(
        id: String,
        status: LocalSyncStatus,
        serverReceivedTime: Long?,
        updatedAt: Long,
    )
}
