/*
 * Saves a check-in to local storage first, then mirrors it into the Compose state lists that
 * screens observe, and finally switches to the active trip screen. The form and the shared id
 * states feed the service call. The stored record's status labels the sync-queue row, while the
 * visible check-in row is built from the form itself. Because the local save runs first, a failure
 * there leaves every list, the trip and the screen unchanged.
 */
package com.tornerex.fieldops.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.tornerex.fieldops.data.CheckInRecord
import com.tornerex.fieldops.data.SyncQueueItem
import com.tornerex.fieldops.data.SyncStatus
import com.tornerex.fieldops.data.TripSummary
import com.tornerex.fieldops.data.local.LocalDatabaseService
import com.tornerex.fieldops.data.local.OfflineCheckInInput
import com.tornerex.fieldops.ui.screens.CheckInFormData

suspend fun submitCheckIn(
    service: LocalDatabaseService,
    form: CheckInFormData,
    context: Context,
    checkIns: SnapshotStateList<CheckInRecord>,
    syncItems: SnapshotStateList<SyncQueueItem>,
    screenHistory: SnapshotStateList<AppScreen>,
    tenantId: MutableState<String>,
    activeTripId: MutableState<String>,
    userId: MutableState<String>,
    activeTrip: MutableState<TripSummary>,
    currentScreen: MutableState<AppScreen>
) {
    // Status and delay reason are stored lowercased while the on-screen row keeps the form's
    // casing, and a blank note is stored as null rather than an empty string.
    val checkIn = service.createCheckInOffline(
        OfflineCheckInInput(
            tenantId = tenantId.value,
            tripId = activeTripId.value,
            userId = userId.value,
            status = form.status.lowercase(),
            delayReason = form.delayReason?.lowercase(),
            note = form.note.takeIf { it.isNotBlank() },
            batteryLevelPercent = context.currentBatteryLevelPercent()
        )
    )
    // Index 0 keeps the newest check-in first. The note joins the delay reason and a non-blank
    // note, so "Traffic" plus "Slow road" gives "Traffic - Slow road", and an empty result becomes
    // "No note".
    checkIns.add(
        0,
        CheckInRecord(
            time = "Just now",
            status = form.status,
            note = listOfNotNull(form.delayReason, form.note.takeIf { it.isNotBlank() })
                .joinToString(" - ")
                .ifBlank { "No note" },
            syncStatus = SyncStatus.Pending
        )
    )
    syncItems.add(
        0,
        SyncQueueItem("Check-in", "${checkIn.status} - waiting for network", SyncStatus.Pending)
    )
    activeTrip.value = activeTrip.value.afterSuccessfulCheckIn()
    // History is cleared before the screen change, so ActiveTrip starts with no earlier screens
    // recorded.
    screenHistory.clear()
    currentScreen.value = AppScreen.ActiveTrip
}
