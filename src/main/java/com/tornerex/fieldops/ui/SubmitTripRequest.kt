/*
 * Saves a new trip request locally, makes it the active trip in shared state, queues a pending
 * sync row and opens the sync status screen. The service returns the stored trip, and that trip's
 * id, code and fields, not the raw form, feed the active-trip summary. The local save runs first,
 * so if it fails the active trip and the queue stay as they were.
 */
package com.tornerex.fieldops.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.tornerex.fieldops.data.SyncQueueItem
import com.tornerex.fieldops.data.SyncStatus
import com.tornerex.fieldops.data.TripSummary
import com.tornerex.fieldops.data.local.LocalDatabaseService
import com.tornerex.fieldops.data.local.OfflineTripInput
import com.tornerex.fieldops.ui.screens.TripRequestFormData

suspend fun submitTripRequest(
    service: LocalDatabaseService,
    form: TripRequestFormData,
    syncItems: SnapshotStateList<SyncQueueItem>,
    screenHistory: SnapshotStateList<AppScreen>,
    tenantId: MutableState<String>,
    userId: MutableState<String>,
    activeTripId: MutableState<String>,
    activeTrip: MutableState<TripSummary>,
    currentScreen: MutableState<AppScreen>
) {
    // Both expected times pass through toDeviceTime before storage, and the form's transportMode
    // is stored as travelMode.
    val trip = service.createTripOffline(
        OfflineTripInput(
            tenantId = tenantId.value,
            userId = userId.value,
            destination = form.destination,
            purpose = form.purpose,
            expectedDepartureTime = form.expectedDepartureTime.toDeviceTime(),
            expectedReturnTime = form.expectedReturnTime.toDeviceTime(),
            travelMode = form.transportMode,
            emergencyContact = form.emergencyContact,
            checkInIntervalMinutes = form.checkInIntervalMinutes,
            routeNotes = form.routeNotes,
            riskLevel = form.riskLevel
        )
    )
    // Later check-in and incident submissions read this value as their tripId, so they attach to
    // this trip.
    activeTripId.value = trip.id
    // Status and next check-in are fixed text while the trip awaits approval; code, destination,
    // purpose and risk level come from the stored trip.
    activeTrip.value = TripSummary(
        code = trip.tripCode,
        destination = trip.destination,
        purpose = trip.purpose,
        status = "Submitted - waiting for approval",
        riskLevel = trip.riskLevel,
        nextCheckIn = "After supervisor approval"
    )
    syncItems.add(
        0,
        SyncQueueItem("Trip request", "${trip.destination} - waiting for network", SyncStatus.Pending)
    )
    screenHistory.clear()
    currentScreen.value = AppScreen.SyncStatus
}
