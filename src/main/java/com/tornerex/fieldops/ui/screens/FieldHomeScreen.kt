/*
 * The landing screen: a profile card, the active trip summary, then buttons that hand every
 * navigation choice back to the caller through its callbacks. The screen reads only the values
 * passed in and decides nothing itself.
 */
package com.tornerex.fieldops.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.tornerex.fieldops.data.TripSummary
import com.tornerex.fieldops.data.UserProfile
import com.tornerex.fieldops.ui.components.InfoCard
import com.tornerex.fieldops.ui.components.PrimaryActionButton
import com.tornerex.fieldops.ui.components.SecondaryActionButton
import com.tornerex.fieldops.ui.components.TornerexScaffold

@Composable
fun FieldHomeScreen(
    profile: UserProfile,
    activeTrip: TripSummary,
    onOpenTrip: () -> Unit,
    onRequestTrip: () -> Unit,
    onCheckIn: () -> Unit,
    onIncident: () -> Unit,
    onEmergencyContacts: () -> Unit,
    onSyncStatus: () -> Unit,
    onSettings: () -> Unit
) {
    // No onBack is passed, so this bar has no Back control. Leaving home goes through the
    // callbacks, for example Log out on Settings.
    TornerexScaffold(title = "Tornerex Field Ops") {
        InfoCard {
            Text(profile.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text("${profile.role} - ${profile.organisation}")
            Text("Staff code ${profile.userCode} - Organisation ${profile.organisationCode}")
        }
        Text("Active trip", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // Reuses TripInfoContent, the same block the active trip screen shows, so both display
        // identical details and the same overdue reminder coloring.
        InfoCard { TripInfoContent(activeTrip) }
        // Check in is the only filled button, setting it apart from the outlined actions below.
        PrimaryActionButton("Check in", onCheckIn)
        SecondaryActionButton("Open active trip", onOpenTrip)
        SecondaryActionButton("Request trip", onRequestTrip)
        SecondaryActionButton("Report incident", onIncident)
        SecondaryActionButton("Emergency contacts", onEmergencyContacts)
        SecondaryActionButton("Sync status", onSyncStatus)
        SecondaryActionButton("Settings", onSettings)
    }
}
