/*
 * Shows a sign-in form whose organisation code, email and password live in local Compose state,
 * seeded from the initial parameters. Pressing the primary button hands all three values to
 * onLogin. The caller runs the sign-in itself and reports back through isSigningIn, which changes
 * the button label, and message, which shows an error line.
 */
package com.tornerex.fieldops.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tornerex.fieldops.ui.components.PrimaryActionButton
import com.tornerex.fieldops.ui.components.SecondaryActionButton
import com.tornerex.fieldops.ui.components.TornerexScaffold
import com.tornerex.fieldops.ui.components.TornerexTextField

@Composable
fun LoginScreen(
    onLogin: (String, String, String) -> Unit,
    onJoinOrganisation: () -> Unit,
    isSigningIn: Boolean = false,
    message: String? = null,
    initialOrganisationCode: String = "",
    initialEmail: String = "",
    initialPassword: String = ""
) {
    // remember without keys reads initialEmail only on first composition, so a later change to
    // that parameter does not reset what the user typed; the same holds for the two fields below.
    var email by remember { mutableStateOf(initialEmail) }
    var password by remember { mutableStateOf(initialPassword) }
    var organisationCode by remember { mutableStateOf(initialOrganisationCode) }
    TornerexScaffold(title = "Sign in") {
        Text(
            text = "Welcome to Tornerex",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )
        Text(text = "Sign in before going offline. Your approved trips and contacts will be cached.")
        Spacer(modifier = Modifier.height(4.dp))
        TornerexTextField(label = "Organisation code", value = organisationCode, onValueChange = { organisationCode = it })
        TornerexTextField(label = "Email", value = email, onValueChange = { email = it })
        TornerexTextField(label = "Password", value = password, onValueChange = { password = it }, isPassword = true)
        // A null, empty or whitespace-only message shows no error line.
        if (!message.isNullOrBlank()) {
            Text(text = message, color = MaterialTheme.colorScheme.error)
        }
        // Values are passed in the order organisation code, email, password, matching onLogin's
        // three String parameters.
        PrimaryActionButton(
            text = if (isSigningIn) "Signing in..." else "Sign in",
            onClick = {
                onLogin(organisationCode, email, password)
            }
        )
        // The join callback receives none of the typed values.
        SecondaryActionButton(
            text = "Join an organisation",
            onClick = onJoinOrganisation
        )
    }
}
