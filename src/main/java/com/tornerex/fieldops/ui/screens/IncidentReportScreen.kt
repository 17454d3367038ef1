/*
 * Collects an offline incident report in a form and hands the values to the caller as an
 * IncidentReportFormData when the save button is pressed. Each field keeps its value in its own
 * remembered Compose state, and each control writes straight back into that state.
 * TornerexScaffold hosts the form, and its back action goes to onBack.
 */
package com.tornerex.fieldops.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tornerex.fieldops.ui.components.InfoCard
import com.tornerex.fieldops.ui.components.PrimaryActionButton
import com.tornerex.fieldops.ui.components.SecondaryActionButton
import com.tornerex.fieldops.ui.components.TornerexScaffold
import com.tornerex.fieldops.ui.components.TornerexTextField

@Composable
fun IncidentReportScreen(onSubmit: (IncidentReportFormData) -> Unit, onBack: () -> Unit) {
    val severityOptions = listOf("Low", "Medium", "High")
    // Plain remember keeps these values across recomposition but not across a configuration
    // change, which would reset the form.
    var incidentType by remember { mutableStateOf("") }
    // The default must match one entry of severityOptions exactly, because a chip is shown as
    // selected only when its label equals this string.
    var severity by remember { mutableStateOf("Medium") }
    var description by remember { mutableStateOf("") }
    var includePhoto by remember { mutableStateOf(false) }
    var includeVoiceNote by remember { mutableStateOf(false) }

    TornerexScaffold("Report incident", onBack) {
        InfoCard {
            Text("Use this when onsite safety or access conditions block the assigned job.")
        }
        TornerexTextField("Incident type", incidentType, { incidentType = it })
        Text("Severity", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            severityOptions.forEach {
                // weight(1f) on each chip splits the row width evenly, giving each of the three
                // chips a third of the space after the 8dp gaps.
                FilterChip(selected = severity == it, onClick = { severity = it }, label = { Text(it) }, modifier = Modifier.weight(1f))
            }
        }
        TornerexTextField("What happened?", description, { description = it }, minLines = 5)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Attach photo metadata")
            Switch(checked = includePhoto, onCheckedChange = { includePhoto = it })
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Attach voice note metadata")
            Switch(checked = includeVoiceNote, onCheckedChange = { includeVoiceNote = it })
        }
        SecondaryActionButton("Photo/audio files are stored locally first", {})
        // Severity is lowercased only at submit, so "High" on the chip is sent as "high", while
        // the chips keep their capitalised labels.
        PrimaryActionButton("Save incident offline", { onSubmit(IncidentReportFormData(incidentType, severity.lowercase(), description, includePhoto, includeVoiceNote)) }, enabled = true)
    }
}
