/*
 * Room converters storing LocalSyncStatus as its storageValue string and reading it back, so
 * unrecognized text loads as Pending.
 */
package com.tornerex.fieldops.data.local

import androidx.room.TypeConverter

class LocalTypeConverters {
    @TypeConverter
    fun syncStatusToString(value: LocalSyncStatus): String = value.storageValue

    @TypeConverter
    fun stringToSyncStatus(value: String): LocalSyncStatus = LocalSyncStatus.fromStorageValue(value)
}
