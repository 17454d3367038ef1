/*
 * An incident report's type, severity and free-text description, all held as plain strings.
 */
package com.tornerex.fieldops.data

data class IncidentDraft(val type: String, val severity: String, val description: String)
