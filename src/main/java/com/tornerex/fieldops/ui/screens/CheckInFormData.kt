/*
 * Holds one check-in's status, optional delay reason and note as plain strings.
 */
package com.tornerex.fieldops.ui.screens

data class CheckInFormData(
    val status: String,
    val delayReason: String?,
    val note: String
)
