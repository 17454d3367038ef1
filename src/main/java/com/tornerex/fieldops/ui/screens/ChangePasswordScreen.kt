/*
 * Renders a password change form that collects the temporary password, a new password and its
 * confirmation, checks them on the device, and only then passes the temporary and new passwords to
 * the caller through onChangePassword. The caller owns the save. It supplies isSaving to relabel
 * the button and message to show an outside result. Field text and local errors stay in remembered
 * state inside the composable. A failed local check hides any passed-in message until a later tap
 * clears it.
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
import com.tornerex.fieldops.ui.components.TornerexScaffold
import com.tornerex.fieldops.ui.components.TornerexTextField

@Composable
fun ChangePasswordScreen(
    message: String?,
    isSaving: Boolean,
    onChangePassword: (String, String) -> Unit,
    onBack: () -> Unit
) {
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // Null means the last tap passed every local check; it is recomputed on each tap, so a stale
    // error disappears once the inputs are valid.
    var localMessage by remember { mutableStateOf<String?>(null) }

    TornerexScaffold(
        title = "Change password",
        onBack = onBack
    ) {
        Text(
            text = "Temporary password",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        Text("Create a new password before using Tornerex for field work.")

        Spacer(modifier = Modifier.height(4.dp))
        TornerexTextField(
            label = "Temporary password",
            value = currentPassword,
            onValueChange = { currentPassword = it },
            isPassword = true
        )
        TornerexTextField(
            label = "New password",
            value = newPassword,
            onValueChange = { newPassword = it },
            isPassword = true
        )
        TornerexTextField(
            label = "Confirm new password",
            value = confirmPassword,
            onValueChange = { confirmPassword = it },
            isPassword = true
        )

        // Local validation errors take precedence over the message passed in
        val passwordMessage = localMessage ?: message
        // Blank messages are skipped as well as null, so an empty string from the caller shows no
        // error row.
        if (!passwordMessage.isNullOrBlank()) {
            Text(
                text = passwordMessage,
                color = MaterialTheme.colorScheme.error
            )
        }

        PrimaryActionButton(
            text = if (isSaving) "Saving..." else "Change password and continue",
            onClick = {
                localMessage = when {
                    // Checks run in order and only the first failure is shown; a blank temporary
                    // password with a 5-character new password reports only the missing temporary
                    // password.
                    currentPassword.isBlank() -> "Enter your temporary password."
                    // Length counts characters including spaces, so exactly 8 passes and 7 fails.
                    newPassword.length < 8 -> "Use at least 8 characters for the new password."
                    newPassword != confirmPassword -> "The new passwords do not match."
                    else -> null
                }
                if (localMessage == null) {
                    // The confirmation is not passed on; it only gates this call.
                    onChangePassword(currentPassword, newPassword)
                }
            }
        )
    }
}
