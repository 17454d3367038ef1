/*
 * Display data for one trip: all fields are preformatted strings, the reminder may be null, and
 * the overdue flag defaults to false.
 */
package com.tornerex.fieldops.data

data class TripSummary(
    val code: String,
    val destination: String,
    val purpose: String,
    val status: String,
    val riskLevel: String,
    val nextCheckIn: String,
    val checkInReminder: String? = null,
    val isCheckInOverdue: Boolean = false,
)
