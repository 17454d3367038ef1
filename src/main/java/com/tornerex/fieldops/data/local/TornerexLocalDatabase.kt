/*
 * Room database over eleven offline tables, exposing one DAO per table; callers share a single
 * instance from getInstance, and column types Room cannot store natively pass through
 * LocalTypeConverters.
 */
package com.tornerex.fieldops.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [
        TenantEntity::class,
        UserEntity::class,
        TripEntity::class,
        RouteWaypointEntity::class,
        CheckInEntity::class,
        IncidentEntity::class,
        MediaAttachmentEntity::class,
        EmergencyContactEntity::class,
        AppSettingEntity::class,
        SyncQueueEntity::class,
        AuditEventEntity::class,
    ],
    version = 3,
    exportSchema = false,
)
@TypeConverters(LocalTypeConverters::class)
abstract class TornerexLocalDatabase : RoomDatabase() {
    abstract fun tenantDao(): TenantDao
    abstract fun userDao(): UserDao
    abstract fun tripDao(): TripDao
    abstract fun routeWaypointDao(): RouteWaypointDao
    abstract fun checkInDao(): CheckInDao
    abstract fun incidentDao(): IncidentDao
    abstract fun mediaAttachmentDao(): MediaAttachmentDao
    abstract fun emergencyContactDao(): EmergencyContactDao
    abstract fun appSettingsDao(): AppSettingsDao
    abstract fun syncQueueDao(): SyncQueueDao
    abstract fun auditEventDao(): AuditEventDao

    companion object {
        /**
         * Volatile makes an instance set under the lock visible to threads reading it outside the
         * lock.
         */
        @Volatile private var instance: TornerexLocalDatabase? = null

        /**
         * Rechecking inside the lock stops racing threads from building two databases;
         * applicationContext avoids holding an Activity for the process lifetime.
         */
        fun getInstance(context: Context): TornerexLocalDatabase = instance ?: synchronized(this) {
            // No migrations are registered, so a stored schema version other than 3 makes Room
            // drop and recreate every table, losing unsynced rows.
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                TornerexLocalDatabase::class.java,
                "tornerex_offline.db",
            )
                .fallbackToDestructiveMigration()
                .build()
                .also { instance = it }
        }
    }
}
