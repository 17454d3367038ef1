/*
 * Holds a planned trip entered offline, including departure and return times and check-in
 * interval; riskLevel defaults to "unknown".
 */
package com.tornerex.fieldops.data.local

data class OfflineTripInput(
    val tenantId: String,
    val userId: String,
    val destination: String,
    val purpose: String,
    val expectedDepartureTime: Long,
    val expectedReturnTime: Long,
    val travelMode: String,
    val emergencyContact: String,
    val checkInIntervalMinutes: Int,
    val routeNotes: String,
    val riskLevel: String = "unknown"
)
