/*
 * Builds the trip check-in form as one composable: a trip info card, a status picker, a
 * delay-reason picker, an optional note and the action buttons. The status, delay reason, note and
 * a save-confirmation flag are held in remembered Compose state, so they survive recomposition and
 * every chip click redraws the selection. Pressing Save only reveals a summary card, which
 * receives onSave. The SMS button calls onSendSms at once with the current values.
 */
package com.tornerex.fieldops.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tornerex.fieldops.data.TripSummary
import com.tornerex.fieldops.ui.components.InfoCard
import com.tornerex.fieldops.ui.components.PrimaryActionButton
import com.tornerex.fieldops.ui.components.SecondaryActionButton
import com.tornerex.fieldops.ui.components.TornerexScaffold
import com.tornerex.fieldops.ui.components.TornerexTextField

@Composable
fun CheckInScreen(
    trip: TripSummary,
    onSave: (CheckInFormData) -> Unit,
    onSendSms: (CheckInFormData) -> Unit,
    onBack: () -> Unit
) {
    val options = listOf("Safe", "Delayed", "Vehicle issue", "Network issue", "Security concern")
    val delayOptions = listOf("None", "Road", "Vehicle", "Network", "Security", "Weather", "Health")
    // The status starts at "Safe" and the delay reason at "None", so both pickers always have
    // exactly one chip selected.
    var selected by remember { mutableStateOf(options.first()) }
    var delayReason by remember { mutableStateOf(delayOptions.first()) }
    var note by remember { mutableStateOf("") }
    var confirmSave by remember { mutableStateOf(false) }
    TornerexScaffold("Check in", onBack = onBack) {
        InfoCard { TripInfoContent(trip) }
        Text("Status", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // The five statuses are cut into rows of 2, 2 and 1, so the last chip sits alone in its
        // row.
        options.chunked(2).forEach { statusRow ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // With weight(1f), the chips in a row share its width equally, so the lone last
                // chip takes the full width.
                statusRow.forEach { option ->
                    FilterChip(
                        selected = selected == option,
                        onClick = { selected = option },
                        label = { OptionChipLabel(option) },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
        Text("Delay reason", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // The seven reasons are cut into rows of 3, 3 and 1, and each row shares its width equally
        // among its chips in the same way.
        delayOptions.chunked(3).forEach { delayRow ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                delayRow.forEach { reason ->
                    FilterChip(
                        selected = delayReason == reason,
                        onClick = { delayReason = reason },
                        label = { DelayChipLabel(reason) },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
        TornerexTextField("Optional note", note, { note = it }, maxLines = 3)
        // Save does not call onSave itself; it only sets the flag that shows the summary card
        // below.
        PrimaryActionButton("Save check-in", { confirmSave = true })
        // The card gets the live selections, so changing a chip after Save redraws the summary
        // with the new values.
        if (confirmSave) InfoCard { CheckInSummaryContent(onSave, selected, delayReason, note, confirmSave) }
        // "None" is sent as no delay reason
        SecondaryActionButton("Send SMS check-in", { onSendSms(CheckInFormData(selected, delayReason.takeIf { it != "None" }, note)) })
        // Cancel uses the same onBack callback as the scaffold's back action.
        SecondaryActionButton("Cancel", onBack)
    }
}
