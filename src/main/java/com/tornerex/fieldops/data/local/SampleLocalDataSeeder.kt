/*
 * Fills an empty local database with one demo tenant, a field user, two emergency contacts, a trip
 * with two route waypoints and one check-in. It then records that tenant and user as the active
 * ones in app settings. The tenant row is inserted first and the trip before its waypoints and
 * check-in, because waypoint rows hold foreign keys to both and need those rows to exist.
 */
package com.tornerex.fieldops.data.local

class SampleLocalDataSeeder(
    private val database: TornerexLocalDatabase,
) {
    suspend fun seedIfEmpty() {
        val tenantId = "demo-tenant-local"
        val tenantDao = database.tenantDao()

        // Only the demo tenant row is checked, so any later call returns here once the tenant
        // exists, whatever the other demo rows hold.
        if (tenantDao.findById(tenantId) != null) {
            return
        }

        tenantDao.insert(
            TenantEntity(
                id = tenantId,
                code = "TRAVODEMO",
                name = "Tornerex Demo Organisation",
                syncStatus = LocalSyncStatus.Synced,
            ),
        )

        val userId = "demo-user-field"
        database.userDao().insert(
            UserEntity(
                id = userId,
                tenantId = tenantId,
                name = "Lena Harwick",
                email = "field@demo-org.example",
                role = "FIELD_STAFF",
                userCode = "FLD001",
                syncStatus = LocalSyncStatus.Synced,
            ),
        )

        database.emergencyContactDao().insertAll(
            listOf(
                EmergencyContactEntity(
                    tenantId = tenantId,
                    name = "Tomas Brandt",
                    role = "Supervisor",
                    phone = "+000 000 000 0101",
                ),
                EmergencyContactEntity(
                    tenantId = tenantId,
                    name = "Safety Desk",
                    role = "Safety Manager",
                    phone = "+000 000 000 0202",
                ),
            ),
        )

        val service = LocalDatabaseService(database)
        // The times are read from the clock separately, with departure one hour ahead (3,600,000
        // ms) and return eight hours ahead (28,800,000 ms). With a 120-minute check-in interval,
        // that window spans four intervals.
        val trip = service.createTripOffline(
            OfflineTripInput(
                tenantId = tenantId,
                userId = userId,
                destination = "Kuje Outreach Site",
                purpose = "Health outreach follow-up",
                expectedDepartureTime = System.currentTimeMillis() + 3_600_000,
                expectedReturnTime = System.currentTimeMillis() + 28_800_000,
                travelMode = "Vehicle",
                emergencyContact = "Tomas Brandt",
                checkInIntervalMinutes = 120,
                routeNotes = "Office to Kuje site via approved main route",
                riskLevel = "medium",
            ),
        )
        // The copy keeps every field of the returned trip but uses a fixed id, so the waypoints
        // and check-in below point at a known trip id.
        val stableDemoTrip = trip.copy(id = "demo-trip-local")
        database.tripDao().insert(stableDemoTrip)

        // Sequence numbers 1 and 2 are distinct for this trip, as the unique index on tripId and
        // sequenceNumber requires. Both rows are marked Synced rather than left at the Pending
        // default.
        database.routeWaypointDao().insertAll(
            listOf(
                RouteWaypointEntity(
                    tenantId = tenantId,
                    tripId = stableDemoTrip.id,
                    sequenceNumber = 1,
                    name = "Office departure",
                    latitude = 9.0579,
                    longitude = 7.4951,
                    syncStatus = LocalSyncStatus.Synced,
                ),
                RouteWaypointEntity(
                    tenantId = tenantId,
                    tripId = stableDemoTrip.id,
                    sequenceNumber = 2,
                    name = "Kuje site",
                    latitude = 8.8792,
                    longitude = 7.2276,
                    syncStatus = LocalSyncStatus.Synced,
                ),
            ),
        )

        // The check-in uses the fixed trip id, and the returned value is not kept.
        service.createCheckInOffline(
            OfflineCheckInInput(
                tenantId = tenantId,
                tripId = stableDemoTrip.id,
                userId = userId,
                status = "safe",
                note = "Sample offline check-in",
            ),
        )

        // An upsert writes these keys whether or not a row for them already exists.
        database.appSettingsDao().upsert(AppSettingEntity(key = "active_tenant_id", value = tenantId))
        database.appSettingsDao().upsert(AppSettingEntity(key = "current_user_id", value = userId))
    }
}
