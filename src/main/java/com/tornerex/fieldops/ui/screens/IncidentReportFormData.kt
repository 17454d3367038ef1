/*
 * Bundles an incident's type, severity and description with flags for photo and voice note.
 */
package com.tornerex.fieldops.ui.screens

data class IncidentReportFormData(
    val incidentType: String,
    val severity: String,
    val description: String,
    val includePhoto: Boolean,
    val includeVoiceNote: Boolean
)
