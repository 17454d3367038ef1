/*
 * Immutable holder for a user's name, role, organisation and codes.
 */
package com.tornerex.fieldops.data

data class UserProfile(
    val name: String,
    val role: String,
    val organisation: String,
    val organisationCode: String,
    val userCode: String
)
