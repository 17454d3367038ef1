package com.tornerex.fieldops.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.tornerex.fieldops.data.TripSummary
import com.tornerex.fieldops.ui.components.PrimaryActionButton

/**
 * The trip's code, destination, purpose, status, risk and next check-in; the reminder shows only
 * when the trip has one.
 */
@Composable
fun TripInfoContent(trip: TripSummary) {
    Text(trip.destination, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    Text("Trip ${trip.code} - ${trip.status}")
    Text("Purpose: ${trip.purpose}")
    Text("Risk level: ${trip.riskLevel}")
    Text("Next check-in: ${trip.nextCheckIn}")
    trip.checkInReminder?.let {
        Text(it, color = if (trip.isCheckInOverdue) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
    }
}

@Composable
fun OptionChipLabel(option: String) {
    Text(option)
}

@Composable
fun DelayChipLabel(reason: String) {
    Text(reason)
}

/**
 * The chosen check-in, read back before it is saved. Confirming sends "None" as no delay reason,
 * as the SMS button does.
 */
@Composable
fun CheckInSummaryContent(
    onSave: (CheckInFormData) -> Unit,
    selected: String,
    delayReason: String,
    note: String,
    confirmSave: Boolean
) {
    Text("Check-in summary", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    Text("Status: $selected")
    Text("Delay reason: $delayReason")
    Text("Note: ${note.ifBlank { "No note" }}")
    PrimaryActionButton(
        text = "Confirm check-in",
        onClick = { onSave(CheckInFormData(selected, delayReason.takeIf { it != "None" }, note)) },
        enabled = confirmSave
    )
}
