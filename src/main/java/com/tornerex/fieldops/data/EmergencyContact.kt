/*
 * A contact entry whose scope defaults to organisation; its location and notes may be null.
 */
package com.tornerex.fieldops.data

data class EmergencyContact(
    val name: String,
    val role: String,
    val phone: String,
    val scope: String = "organisation",
    val location: String? = null,
    val notes: String? = null,
)
