/*
 * Shows who is signed in, with name, role, organisation and staff code, and offers Log out. What
 * logging out clears, and where it leads, is left to the onLogout callback.
 */
package com.tornerex.fieldops.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.tornerex.fieldops.data.UserProfile
import com.tornerex.fieldops.ui.components.InfoCard
import com.tornerex.fieldops.ui.components.PrimaryActionButton
import com.tornerex.fieldops.ui.components.TornerexScaffold

@Composable
fun SettingsScreen(
    profile: UserProfile,
    onLogout: () -> Unit,
    onBack: () -> Unit
) {
    TornerexScaffold("Settings", onBack = onBack) {
        InfoCard {
            Text(profile.name, fontWeight = FontWeight.Bold)
            Text(profile.role)
            Text("${profile.organisation} (${profile.organisationCode})")
            Text("Staff code ${profile.userCode}")
        }
        PrimaryActionButton("Log out", onLogout)
    }
}
