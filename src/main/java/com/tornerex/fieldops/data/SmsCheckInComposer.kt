/*
 * Builds a plain-text check-in message, one field per line joined by newlines. Each code is
 * trimmed and upper-cased, and the status is reduced to a fixed code.
 */
package com.tornerex.fieldops.data

import java.time.Instant

fun composeSmsCheckIn(
    organisationCode: String,
    userCode: String,
    tripCode: String,
    status: String,
    latitude: Double? = null,
    longitude: Double? = null,
    deviceTime: Instant = Instant.now(),
): String {
    // Free-form status collapses to three codes: " vehicle issue " becomes DELAYED, and any
    // unrecognised text falls back to SAFE.
    val normalisedStatus = when (status.trim().uppercase()) {
        "SAFE" -> "SAFE"
        "DELAYED", "SECURITY CONCERN", "VEHICLE ISSUE", "NETWORK ISSUE" -> "DELAYED"
        "INCIDENT" -> "INCIDENT"
        else -> "SAFE"
    }

    return buildList {
        add("TORNEREX CHECKIN")
        add("ORG: ${organisationCode.trim().uppercase()}")
        add("USER: ${userCode.trim().uppercase()}")
        add("TRIP: ${tripCode.trim().uppercase()}")
        add("STATUS: $normalisedStatus")
        // A coordinate line is added only when that value is non-null, so either one may be left
        // out.
        latitude?.let { add("LAT: $it") }
        longitude?.let { add("LNG: $it") }
        add("TIME: $deviceTime")
    }.joinToString("\n")
}
