/*
 * Immutable record of one trip request form's entries; the times and the risk level stay raw
 * strings.
 */
package com.tornerex.fieldops.ui.screens

data class TripRequestFormData(
    val destination: String,
    val purpose: String,
    val expectedDepartureTime: String,
    val expectedReturnTime: String,
    val transportMode: String,
    val emergencyContact: String,
    val checkInIntervalMinutes: Int,
    val routeNotes: String,
    val riskLevel: String
)
