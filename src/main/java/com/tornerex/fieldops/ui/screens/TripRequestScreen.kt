/*
 * Collects a field trip request in a Compose form and hands it to the caller. Each field is its
 * own remembered text state, and the departure and return times start prefilled. Pressing save
 * checks three required fields and then calls onSubmit with one TripRequestFormData. Both back and
 * cancel go through onBack.
 */
package com.tornerex.fieldops.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import com.tornerex.fieldops.ui.components.InfoCard
import com.tornerex.fieldops.ui.components.PrimaryActionButton
import com.tornerex.fieldops.ui.components.SecondaryActionButton
import com.tornerex.fieldops.ui.components.TornerexScaffold
import com.tornerex.fieldops.ui.components.TornerexTextField
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

// Format used for the prefilled departure and return times.
private val tripTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

@Composable
fun TripRequestScreen(
    onSubmit: (TripRequestFormData) -> Unit,
    onBack: () -> Unit
) {
    // Defaults to tomorrow at 09:00 by the local clock, e.g. a 22:30 run on any day gives the next
    // day at 09:00. Seconds are left as they are but dropped by the formatter. remember keeps the
    // value fixed across recompositions.
    val demoDeparture = remember {
        LocalDateTime.now().plusDays(1).withHour(9).withMinute(0).format(tripTimeFormatter)
    }
    // Same day as the departure default, at 17:00, so the prefilled trip spans eight hours.
    val demoReturn = remember {
        LocalDateTime.now().plusDays(1).withHour(17).withMinute(0).format(tripTimeFormatter)
    }
    var destination by remember { mutableStateOf("") }
    var purpose by remember { mutableStateOf("") }
    var expectedDepartureTime by remember { mutableStateOf(demoDeparture) }
    var expectedReturnTime by remember { mutableStateOf(demoReturn) }
    var transportMode by remember { mutableStateOf("") }
    var emergencyContact by remember { mutableStateOf("") }
    // Kept as text so the field can be edited freely, and only parsed when the form is saved.
    var checkInIntervalMinutes by remember { mutableStateOf("120") }
    var routeNotes by remember { mutableStateOf("") }
    // Free text defaulting to "medium". Any casing is accepted here and lowercased on submit.
    var riskLevel by remember { mutableStateOf("medium") }
    var error by remember { mutableStateOf("") }

    TornerexScaffold(title = "Request trip", onBack = onBack) {
        Text("Trip details", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Use short, clear details. The request is saved on this phone first.")
        // The card appears only once a save attempt has set an error message.
        if (error.isNotBlank()) InfoCard { Text(error) }
        TornerexTextField("Destination", destination, { destination = it })
        TornerexTextField("Purpose", purpose, { purpose = it }, minLines = 2)
        TornerexTextField("Expected departure time", expectedDepartureTime, { expectedDepartureTime = it })
        TornerexTextField("Expected return time", expectedReturnTime, { expectedReturnTime = it })
        TornerexTextField("Vehicle or travel mode", transportMode, { transportMode = it })
        TornerexTextField("Emergency contact", emergencyContact, { emergencyContact = it })
        TornerexTextField("Check-in interval minutes", checkInIntervalMinutes, { checkInIntervalMinutes = it })
        TornerexTextField("Route notes", routeNotes, { routeNotes = it }, minLines = 3)
        TornerexTextField("Risk level", riskLevel, { riskLevel = it })
        PrimaryActionButton(text = "Save request offline", onClick = {
            if (destination.isBlank() || purpose.isBlank() || transportMode.isBlank()) {
                error = "Please add destination, purpose, and travel mode before saving."
            } else {
                // Times are sent as typed. If the interval does not parse, it becomes 120, so
                // "abc" or "" gives 120 and "90" gives 90.
                onSubmit(
                    TripRequestFormData(
                        destination = destination,
                        purpose = purpose,
                        expectedDepartureTime = expectedDepartureTime,
                        expectedReturnTime = expectedReturnTime,
                        transportMode = transportMode,
                        emergencyContact = emergencyContact,
                        checkInIntervalMinutes = checkInIntervalMinutes.toIntOrNull() ?: 120,
                        routeNotes = routeNotes,
                        riskLevel = riskLevel.lowercase()
                    )
                )
            }
        })
        // Cancel behaves the same as the scaffold's back action and sends nothing.
        SecondaryActionButton("Cancel", onBack)
    }
}
