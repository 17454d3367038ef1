/*
 * Changes the signed-in user's password using the stored access token. On success it clears the
 * back stack and replaces the current screen with Home. On failure it shows a mapped error
 * message.
 */
package com.tornerex.fieldops.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.tornerex.fieldops.data.auth.AuthErrorMessages
import com.tornerex.fieldops.data.auth.TornerexAuthApi

internal suspend fun changePasswordAttempt(
    api: TornerexAuthApi,
    currentPassword: String,
    newPassword: String,
    isChangingPassword: MutableState<Boolean>,
    passwordMessage: MutableState<String?>,
    authToken: MutableState<String>,
    screenHistory: SnapshotStateList<AppScreen>,
    currentScreen: MutableState<AppScreen>,
) {
    isChangingPassword.value = true
    passwordMessage.value = "Updating password..."

    api.changePassword(authToken.value, currentPassword, newPassword)
        .onSuccess {
            passwordMessage.value = null
            // Clearing the history before replacing the screen means no earlier screen stays
            // recorded behind Home.
            screenHistory.clear()
            replaceScreen(currentScreen, AppScreen.Home)
        }
        .onFailure { throwable: Throwable ->
            passwordMessage.value = AuthErrorMessages.forPasswordChange(throwable)
        }

    isChangingPassword.value = false
}
