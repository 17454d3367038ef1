/*
 * Lists each emergency contact in its own card and ends with a Check in button, so staff can check
 * in straight from the contact list.
 */
package com.tornerex.fieldops.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.tornerex.fieldops.data.EmergencyContact
import com.tornerex.fieldops.ui.components.InfoCard
import com.tornerex.fieldops.ui.components.PrimaryActionButton
import com.tornerex.fieldops.ui.components.TornerexScaffold

@Composable
fun EmergencyContactsScreen(
    contacts: List<EmergencyContact>,
    onCheckIn: () -> Unit,
    onBack: () -> Unit
) {
    TornerexScaffold("Emergency contacts", onBack = onBack) {
        contacts.forEach { contact ->
            InfoCard {
                Text(contact.name, fontWeight = FontWeight.Bold)
                Text("${contact.role} (${contact.scope})")
                Text(contact.phone)
                // Location and notes are optional. A null value drops that line instead of
                // printing "null".
                contact.location?.let { Text("Location: $it") }
                contact.notes?.let { Text(it) }
            }
        }
        PrimaryActionButton("Check in", onCheckIn)
    }
}
