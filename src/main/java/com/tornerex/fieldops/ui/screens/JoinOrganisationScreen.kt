/*
 * Renders a join form with two ways out. Each field's text lives in remembered local state that
 * its text field reads and rewrites on every change. The primary button hands control to
 * onJoinComplete, while the scaffold's back action and the secondary button both call onBack.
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
import com.tornerex.fieldops.ui.components.PrimaryActionButton
import com.tornerex.fieldops.ui.components.SecondaryActionButton
import com.tornerex.fieldops.ui.components.TornerexScaffold
import com.tornerex.fieldops.ui.components.TornerexTextField

@Composable
fun JoinOrganisationScreen(
    onJoinComplete: () -> Unit,
    onBack: () -> Unit
) {
    // remember keeps these values across recompositions only, so they reset to empty whenever this
    // screen leaves composition and comes back.
    var organisationCode by remember { mutableStateOf("") }
    var inviteCode by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    TornerexScaffold(
        title = "Join organisation",
        onBack = onBack
    ) {
        Text("Use the code from your supervisor", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        TornerexTextField("Organisation code", organisationCode, { organisationCode = it })
        TornerexTextField("Invite code", inviteCode, { inviteCode = it })
        TornerexTextField("Full name", name, { name = it })
        TornerexTextField("Email", email, { email = it })
        // Only this field passes isPassword = true.
        TornerexTextField("Password", password, { password = it }, isPassword = true)
        // onJoinComplete is passed as the click handler unchanged, so none of the entered values
        // are given to it.
        PrimaryActionButton(
            text = "Join and continue",
            onClick = onJoinComplete
        )
        // Uses the same onBack as the scaffold, so both back paths behave identically.
        SecondaryActionButton(text = "Back to sign in", onClick = onBack)
    }
}
