/*
 * Shows one trip's details, the actions to check in or report an incident, and the trip's check-in
 * history. All data and every navigation step arrive as parameters, so the screen keeps no state
 * of its own.
 */
package com.tornerex.fieldops.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.tornerex.fieldops.data.CheckInRecord
import com.tornerex.fieldops.data.TripSummary
import com.tornerex.fieldops.ui.components.InfoCard
import com.tornerex.fieldops.ui.components.PrimaryActionButton
import com.tornerex.fieldops.ui.components.SecondaryActionButton
import com.tornerex.fieldops.ui.components.TornerexScaffold

@Composable
fun ActiveTripScreen(
    trip: TripSummary,
    checkIns: List<CheckInRecord>,
    onCheckIn: () -> Unit,
    onIncident: () -> Unit,
    onBack: () -> Unit
) {
    TornerexScaffold("Active trip", onBack = onBack) {
        InfoCard { TripInfoContent(trip) }
        PrimaryActionButton("Check in", onCheckIn)
        SecondaryActionButton("Report incident", onIncident)
        Text("Check-in history", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // One card per record, in the order the list is given, showing time and status, the note
        // and the sync state. An empty list leaves only the heading.
        checkIns.forEach { record ->
            InfoCard {
                Text("${record.time} - ${record.status}", fontWeight = FontWeight.Bold)
                Text(record.note)
                Text("Sync: ${record.syncStatus}")
            }
        }
    }
}
