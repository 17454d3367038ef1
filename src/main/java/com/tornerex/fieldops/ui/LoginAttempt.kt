/*
 * Signs a user in and writes the outcome into Compose state owned by the caller. On success it
 * stores the session fields and navigates; on failure it shows a mapped error message. The busy
 * flag brackets the whole call.
 */
package com.tornerex.fieldops.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.tornerex.fieldops.data.UserProfile
import com.tornerex.fieldops.data.auth.AuthErrorMessages
import com.tornerex.fieldops.data.auth.AuthSession
import com.tornerex.fieldops.data.auth.TornerexAuthApi

internal suspend fun loginAttempt(
    api: TornerexAuthApi,
    organisationCode: String,
    email: String,
    password: String,
    isSigningIn: MutableState<Boolean>,
    loginMessage: MutableState<String?>,
    profile: MutableState<UserProfile>,
    authToken: MutableState<String>,
    tenantId: MutableState<String>,
    userId: MutableState<String>,
    passwordMessage: MutableState<String?>,
    screenHistory: SnapshotStateList<AppScreen>,
    currentScreen: MutableState<AppScreen>,
) {
    // Set before the suspending login call so the UI can show progress while the call is pending.
    isSigningIn.value = true
    loginMessage.value = "Checking your account..."

    api.login(organisationCode, email, password)
        .onSuccess { session: AuthSession ->
            profile.value = session.toUserProfile()
            authToken.value = session.accessToken
            tenantId.value = session.tenantId
            userId.value = session.userId
            loginMessage.value = null

            // A temporary password leads to the change-password screen instead of Home. The token
            // stored above is still needed there, because the change call reads authToken.
            if (session.mustChangePassword) {
                passwordMessage.value =
                    "Your organisation issued a temporary password. Change it now to continue."
                navigateTo(screenHistory, currentScreen, AppScreen.ChangePassword)
            } else {
                navigateTo(screenHistory, currentScreen, AppScreen.Home)
            }
        }
        .onFailure { throwable: Throwable ->
            loginMessage.value = AuthErrorMessages.forLogin(throwable)
        }

    // Cleared only after the navigation or the error message has been written.
    isSigningIn.value = false
}
