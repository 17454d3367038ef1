/*
 * Holds one check-in recorded offline for a trip; location, GPS accuracy, battery, delay reason
 * and note stay null when absent.
 */
package com.tornerex.fieldops.data.local

/**
 * The timestamp defaults to the current wall-clock milliseconds when the object is constructed.
 */
data class OfflineCheckInInput(
    val tenantId: String,
    val tripId: String,
    val userId: String,
    val timestamp: Long = System.currentTimeMillis(),
    val status: String,
    val delayReason: String? = null,
    val note: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val gpsAccuracyMeters: Float? = null,
    val batteryLevelPercent: Int? = null
)
