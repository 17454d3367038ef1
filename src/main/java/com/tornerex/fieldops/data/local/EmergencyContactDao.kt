/*
 * Room DAO for the emergency_contacts table, with every query filtered by tenant.
 */
package com.tornerex.fieldops.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface EmergencyContactDao {
    /**
     * Rows with a deletedAt value count as soft-deleted and are left out. No sort order is
     * applied.
     */
    @Query("SELECT * FROM emergency_contacts WHERE tenantId = :tenantId AND deletedAt IS NULL")
    suspend fun listByTenant(tenantId: String): List<EmergencyContactEntity>

    /**
     * With REPLACE, a contact whose id already exists overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entities: List<EmergencyContactEntity>)

    /**
     * Removes every row for the tenant, soft-deleted ones included, unlike listByTenant.
     */
    @Query("DELETE FROM emergency_contacts WHERE tenantId = :tenantId")
    suspend fun deleteByTenant(tenantId: String)
}
