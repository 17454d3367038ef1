/*
 * Holds fixed in-memory sample data for the UI: one profile, one active trip, two check-ins, three
 * emergency contacts and three sync queue items. The class has no methods, and its properties are
 * read-only, so the shown code never loads or changes this data. Each instance builds its own
 * copies when it is created.
 */
package com.tornerex.fieldops.data

class MockTornerexRepository {
    val profile = UserProfile("Jane Sample", "Field Staff", "Tornerex Demo Organisation", "ACME", "FLD001")
    /**
     * The reminder text is set together with isCheckInOverdue = true, so the trip starts in the
     * overdue state.
     */
    val activeTrip = TripSummary(
        code = "TRIP-2401",
        destination = "Kuje Outreach Site",
        purpose = "Health outreach follow-up",
        status = "In progress",
        riskLevel = "Medium",
        nextCheckIn = "Today, 2:30 PM",
        checkInReminder = "Check-in overdue. Tap Check in to update your supervisor.",
        isCheckInOverdue = true,
    )

    val checkIns = listOf(
        CheckInRecord("Today, 10:00 AM", "Safe", "Departed office", SyncStatus.Synced),
        CheckInRecord("Today, 12:05 PM", "Safe", "Arrived near site", SyncStatus.Pending),
    )

    val emergencyContacts = listOf(
        EmergencyContact("Mary Example", "Supervisor", "+1 555 010 0101", scope = "team", location = "Abuja", notes = "Health outreach supervisor"),
        EmergencyContact("Safety Desk", "Safety Manager", "+1 555 010 0202", location = "HQ", notes = "24/7 escalation line"),
        EmergencyContact("Driver Support", "Transport Contact", "+1 555 010 0303", location = "Transport desk"),
    )

    /**
     * These items use only Pending, Synced and Failed, never Syncing or Conflict.
     */
    val syncQueue = listOf(
        SyncQueueItem("Check-in", "Today, 12:05 PM", SyncStatus.Pending),
        SyncQueueItem("Trip request draft", "Kuje route update", SyncStatus.Synced),
        SyncQueueItem("Incident photo", "Waiting for stronger network", SyncStatus.Failed),
    )
}
