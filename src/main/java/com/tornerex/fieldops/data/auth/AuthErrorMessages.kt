/*
 * Turns failures from sign-in and password-change calls into messages shown to the user. Each
 * function checks the exception type first, then searches the exception message for known phrases,
 * ignoring case, and the first matching branch wins. A message that matches no rule is passed
 * through unchanged, and an empty or null message gets a generic fallback.
 */
package com.tornerex.fieldops.data.auth

import java.net.SocketTimeoutException
import java.net.UnknownHostException

object AuthErrorMessages {

    /**
     * Order matters: a message containing both "timeout" and "invalid password" yields the timeout
     * text, because that branch is tested first.
     */
    fun forLogin(error: Throwable): String {
        // A null message becomes empty, so the blank check below catches it.
        val raw = error.message.orEmpty()
        return when {
            error is UnknownHostException ->
                "No internet connection. Connect to mobile data or Wi-Fi, then try again."
            error is SocketTimeoutException || raw.contains("timeout", ignoreCase = true) ->
                "The Tornerex server is taking too long to respond. If it was idle, wait a moment and try again."
            raw.contains("invalid organisation", ignoreCase = true) ||
                raw.contains("invalid organization", ignoreCase = true) ->
                "Organisation code was not recognised. Check the code from your supervisor or admin."
            raw.contains("invalid email", ignoreCase = true) ||
                raw.contains("invalid password", ignoreCase = true) ||
                raw.contains("invalid credentials", ignoreCase = true) ||
                raw.contains("sign in failed", ignoreCase = true) ->
                "Sign in failed. Check the organisation code, email, and password. " +
                    "Ask your supervisor to reset your password if needed."
            raw.contains("failed to connect", ignoreCase = true) ||
                raw.contains("connection refused", ignoreCase = true) ->
                "Could not reach Tornerex. Check your network, or open " +
                    "https://field-api.example/health to wake the pilot API."
            // Reached only when no phrase matched, so a message of only whitespace still gets the
            // generic text.
            raw.isBlank() -> "Sign in failed. Check your details and try again."
            else -> raw
        }
    }

    fun forPasswordChange(error: Throwable): String {
        val raw = error.message.orEmpty()
        return when {
            error is UnknownHostException ->
                "No internet connection. Connect to mobile data or Wi-Fi, then try again."
            error is SocketTimeoutException || raw.contains("timeout", ignoreCase = true) ->
                "The Tornerex server is taking too long to respond. Wait a moment and try again."
            // Here "invalid password" is read as the current password being rejected, unlike in
            // forLogin, where it is read as bad credentials.
            raw.contains("current password", ignoreCase = true) ||
                raw.contains("invalid password", ignoreCase = true) ->
                "Temporary password was not accepted. Check it carefully or ask your admin to reset it."
            raw.isBlank() -> "Password could not be changed. Please try again."
            else -> raw
        }
    }
}
