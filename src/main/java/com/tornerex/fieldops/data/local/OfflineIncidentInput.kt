/*
 * Holds one incident report made offline for a trip; its location fields default to null when
 * unknown.
 */
package com.tornerex.fieldops.data.local

data class OfflineIncidentInput(
    val tenantId: String,
    val tripId: String,
    val userId: String,
    val type: String,
    val severity: String,
    val description: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val gpsAccuracyMeters: Float? = null
)
