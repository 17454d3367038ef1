/*
 * Looks up app_settings rows by key and writes them with REPLACE, which swaps out the whole
 * existing row, createdAt included.
 */
package com.tornerex.fieldops.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AppSettingsDao {
    /**
     * Returns null when no row has this key.
     */
    @Query("SELECT * FROM app_settings WHERE key = :key LIMIT 1")
    suspend fun get(key: String): AppSettingEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: AppSettingEntity)
}
